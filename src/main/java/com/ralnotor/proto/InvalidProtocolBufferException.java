/*
 * Reports decoding failures as an IOException subclass, so callers of readFrom and readMessage
 * catch them along with other I/O errors; each factory fixes the text for one kind of failure.
 */
package com.ralnotor.proto;

import java.io.IOException;

/**
 * Thrown when a message being read does not follow the wire format or its own fields.
 */
public class InvalidProtocolBufferException extends IOException {
    private static final long serialVersionUID = 1L;

    public InvalidProtocolBufferException(String description) {
        super(description);
    }

    /**
     * Public, unlike the other factories, so code outside the package can reject a tag too.
     */
    public static InvalidProtocolBufferException invalidTag(int tag) {
        return new InvalidProtocolBufferException("Protocol message contained an invalid tag: " + tag);
    }

    static InvalidProtocolBufferException truncatedMessage() {
        return new InvalidProtocolBufferException("Protocol message ended in the middle of a field");
    }

    static InvalidProtocolBufferException malformedVarint() {
        return new InvalidProtocolBufferException("Protocol message contained a malformed varint");
    }
}
