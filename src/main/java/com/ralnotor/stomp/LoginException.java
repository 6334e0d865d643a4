/*
 * Checked exception carrying the broker's reply command and message header, raised by Client's
 * constructor.
 */
package com.ralnotor.stomp;

/**
 * Thrown when the broker refuses the connection's login with an ERROR frame.
 */
public class LoginException extends Exception {
    private static final long serialVersionUID = 1L;

    public LoginException(String message) {
        super(message);
    }
}
