/*
 * Speaks STOMP over one blocking socket: the constructor logs in and keeps the session id, sendW
 * sends one SEND frame with a receipt header and reads the next frame as its answer, and
 * disconnect sends DISCONNECT and closes. Frames are written as a command, header lines, a blank
 * line, the body and a NUL byte, and readFrame reads them back byte by byte through readLine and
 * readByte. Each request reads exactly one reply, and sendW is synchronized, so concurrent senders
 * wait their turn instead of reading each other's replies.
 */
package com.ralnotor.stomp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A STOMP client over a socket: it logs in with CONNECT, sends message bodies with SEND and waits
 * for the broker's RECEIPT of each one, and closes with DISCONNECT.
 */
public class Client {
    /**
     * Socket read timeout in milliseconds: a reply that takes over 30 s ends the read with a
     * SocketTimeoutException, which is an IOException.
     */
    private static final int TIMEOUT = 30000;

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private String session;
    /**
     * Counts the SEND frames on this connection, so each receipt id is unique: send-1, send-2 and
     * so on.
     */
    private int receipts;

    public Client(String host, int port, String user, String password) throws IOException, LoginException {
        socket = new Socket(host, port);
        socket.setSoTimeout(TIMEOUT);
        in = new BufferedInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("login", user);
        headers.put("passcode", password);
        writeFrame("CONNECT", headers, null);
        Frame frame = readFrame();
        // Any reply other than CONNECTED, such as ERROR, closes the socket and fails the login
        // with the reply's message header.
        if (!"CONNECTED".equals(frame.command)) {
            socket.close();
            throw new LoginException(frame.command + ": " + frame.headers.get("message"));
        }
        session = frame.headers.get("session");
    }

    public boolean isConnected() {
        return socket.isConnected() && !socket.isClosed();
    }

    public String getSession() {
        return session;
    }

    /**
     * Sends body to destination and waits until the broker acknowledges it with a RECEIPT. A
     * broken connection or an ERROR frame interrupts the wait.
     */
    public synchronized void sendW(String destination, byte[] body) throws InterruptedException {
        // The receipt id ties the broker's RECEIPT to this SEND; the reply is accepted only if its
        // receipt-id matches.
        String receipt = "send-" + (++receipts);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("destination", destination);
        // content-length lets the broker read the body exactly, so NUL bytes inside the body do
        // not end the frame early.
        headers.put("content-length", Integer.toString(body.length));
        headers.put("receipt", receipt);
        try {
            writeFrame("SEND", headers, body);
            Frame frame = readFrame();
            if (!"RECEIPT".equals(frame.command) || !receipt.equals(frame.headers.get("receipt-id"))) {
                throw new InterruptedException("No receipt: " + frame.command);
            }
        } catch (IOException e) {
            // Write failures, a closed connection and read timeouts all reach the caller as one
            // exception type, InterruptedException.
            throw new InterruptedException(e.toString());
        }
    }

    /**
     * Both the write and the close swallow their errors, so disconnect never throws, and the
     * socket is closed even when DISCONNECT could not be sent.
     */
    public void disconnect() {
        try {
            writeFrame("DISCONNECT", new HashMap<String, String>(), null);
        } catch (IOException e) {
        }
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    private void writeFrame(String command, Map<String, String> headers, byte[] body) throws IOException {
        StringBuilder head = new StringBuilder(command).append('\n');
        for (Map.Entry<String, String> header : headers.entrySet()) {
            head.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        head.append('\n');
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (body != null) {
            out.write(body);
        }
        // The NUL byte ends the frame; with no body it comes straight after the blank line.
        out.write(0);
        out.flush();
    }

    private Frame readFrame() throws IOException {
        Frame frame = new Frame();
        String line;
        // Heart-beat newlines may stand before a command.
        do {
            line = readLine();
        } while (line.isEmpty());
        frame.command = line;
        while (!(line = readLine()).isEmpty()) {
            int colon = line.indexOf(':');
            // Lines without a colon, or with an empty name, are skipped, and for a repeated header
            // the first value wins.
            if (colon > 0 && !frame.headers.containsKey(line.substring(0, colon))) {
                frame.headers.put(line.substring(0, colon), line.substring(colon + 1));
            }
        }
        String length = frame.headers.get("content-length");
        if (length != null) {
            // With content-length the body is read as exactly that many bytes, looping because
            // read may return fewer, and then the trailing NUL is consumed; for example,
            // content-length 5 reads 5 bytes and then one more.
            frame.body = new byte[Integer.parseInt(length.trim())];
            for (int read = 0; read < frame.body.length; ) {
                int n = in.read(frame.body, read, frame.body.length - read);
                if (n < 0) {
                    throw new IOException("Connection closed in a frame");
                }
                read += n;
            }
            readByte();
        } else {
            // Without content-length the body runs up to the first NUL, which is consumed and not
            // stored.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int b;
            while ((b = readByte()) != 0) {
                body.write(b);
            }
            frame.body = body.toByteArray();
        }
        return frame;
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = readByte()) != '\n') {
            // Carriage returns are dropped, so CRLF line ends read the same as LF.
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private int readByte() throws IOException {
        int b = in.read();
        // End of stream anywhere inside a frame is an error rather than a short frame.
        if (b < 0) {
            throw new IOException("Connection closed in a frame");
        }
        return b;
    }

    private static class Frame {
        String command;
        final Map<String, String> headers = new HashMap<String, String>();
        byte[] body;
    }
}
