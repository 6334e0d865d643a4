/*
 * Keeps its bytes in an array that code outside the package never reaches directly: copyFrom
 * copies on the way in and toByteArray copies on the way out.
 */
package com.ralnotor.proto;

import java.util.Arrays;

/**
 * An immutable run of bytes, the value of a bytes field.
 */
public final class ByteString {
    private final byte[] bytes;

    private ByteString(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ByteString copyFrom(byte[] bytes) {
        return new ByteString(bytes.clone());
    }

    static ByteString copyFrom(byte[] bytes, int offset, int length) {
        return new ByteString(Arrays.copyOfRange(bytes, offset, offset + length));
    }

    public int size() {
        return bytes.length;
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }

    /**
     * Hands out the internal array without copying, for the package's writer, which only reads it;
     * writing into it would change this value.
     */
    byte[] bytes() {
        return bytes;
    }
}
