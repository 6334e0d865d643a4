/*
 * Encodes fields into a caller-supplied array that must already be as long as the message, because
 * writes never grow it: running out of room throws IOException. The compute*Size methods count the
 * same bytes that the matching write methods emit. writeMessage writes an embedded message's
 * getSerializedSize as its length prefix, so the size and the bytes written must agree. Every
 * write ends in writeByte or one arraycopy, and both are bounded by the array length.
 */
package com.ralnotor.proto;

import com.ralnotor.proto.messages.VOIDMessage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes protocol buffer fields into a byte array sized beforehand with the compute*Size methods.
 */
public final class CodedOutputStream {
    private final byte[] buffer;
    /**
     * Next free index. It equals buffer.length once an exactly sized message has been written.
     */
    private int position;

    private CodedOutputStream(byte[] buffer) {
        this.buffer = buffer;
    }

    public static CodedOutputStream newInstance(byte[] buffer) {
        return new CodedOutputStream(buffer);
    }

    // Sizes

    public static int computeInt32Size(int field, int value) {
        return computeTagSize(field) + computeInt32SizeNoTag(value);
    }

    public static int computeInt64Size(int field, long value) {
        return computeTagSize(field) + computeVarintSize(value);
    }

    public static int computeFixed32Size(int field, int value) {
        return computeTagSize(field) + 4;
    }

    public static int computeFixed64Size(int field, long value) {
        return computeTagSize(field) + 8;
    }

    public static int computeBoolSize(int field, boolean value) {
        // writeBool emits a single byte, 0 or 1.
        return computeTagSize(field) + 1;
    }

    public static int computeStringSize(int field, String value) {
        // Counts UTF-8 bytes, not chars: "é" is one char but two bytes.
        int length = value.getBytes(StandardCharsets.UTF_8).length;
        return computeTagSize(field) + computeVarintSize(length) + length;
    }

    public static int computeBytesSize(int field, ByteString value) {
        return computeTagSize(field) + computeVarintSize(value.size()) + value.size();
    }

    public static int computeMessageSize(int field, VOIDMessage value) {
        int length = value.getSerializedSize();
        return computeTagSize(field) + computeVarintSize(length) + length;
    }

    private static int computeTagSize(int field) {
        // The wire type fills the three low bits whatever its value, so type 0 gives the same
        // size. Field 15 makes tag 120, which takes one byte; field 16 makes 128, which takes two.
        return computeVarintSize(WireFormat.makeTag(field, 0));
    }

    private static int computeInt32SizeNoTag(int value) {
        // A negative int32 is sign-extended to ten bytes, as the wire format asks.
        return value >= 0 ? computeVarintSize(value) : 10;
    }

    private static int computeVarintSize(long value) {
        int size = 1;
        // Counts groups of seven bits: 127 takes one byte, 128 and 300 take two. The unsigned
        // shift makes any negative value take ten.
        while ((value & ~0x7FL) != 0) {
            value >>>= 7;
            size++;
        }
        return size;
    }

    // Fields

    public void writeInt32(int field, int value) throws IOException {
        writeTag(field, WireFormat.WIRETYPE_VARINT);
        // The int widens to a sign-extended long, so a negative value is written as ten bytes,
        // matching computeInt32SizeNoTag.
        writeVarint(value);
    }

    public void writeInt64(int field, long value) throws IOException {
        writeTag(field, WireFormat.WIRETYPE_VARINT);
        writeVarint(value);
    }

    public void writeFixed32(int field, int value) throws IOException {
        writeTag(field, WireFormat.WIRETYPE_FIXED32);
        writeLittleEndian(value, 4);
    }

    public void writeFixed64(int field, long value) throws IOException {
        writeTag(field, WireFormat.WIRETYPE_FIXED64);
        writeLittleEndian(value, 8);
    }

    public void writeBool(int field, boolean value) throws IOException {
        writeTag(field, WireFormat.WIRETYPE_VARINT);
        writeByte(value ? 1 : 0);
    }

    public void writeString(int field, String value) throws IOException {
        writeLengthDelimited(field, value.getBytes(StandardCharsets.UTF_8));
    }

    public void writeBytes(int field, ByteString value) throws IOException {
        writeLengthDelimited(field, value.bytes());
    }

    public void writeMessage(int field, VOIDMessage value) throws IOException {
        writeTag(field, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        // The length comes from getSerializedSize. If writeTo emits any other number of bytes,
        // readMessage rejects the result when it is read back.
        writeVarint(value.getSerializedSize());
        value.writeTo(this);
    }

    private void writeLengthDelimited(int field, byte[] bytes) throws IOException {
        writeTag(field, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        writeVarint(bytes.length);
        // Checks room for the whole run before copying, so the payload is never partly copied.
        if (buffer.length - position < bytes.length) {
            throw new IOException("Out of space: the buffer is smaller than the message");
        }
        System.arraycopy(bytes, 0, buffer, position, bytes.length);
        position += bytes.length;
    }

    private void writeTag(int field, int wireType) throws IOException {
        writeVarint(WireFormat.makeTag(field, wireType));
    }

    private void writeVarint(long value) throws IOException {
        while ((value & ~0x7FL) != 0) {
            // Emits the low seven bits first and sets the high bit while more bytes follow: 300
            // becomes 0xAC 0x02.
            writeByte((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        writeByte((int) value);
    }

    private void writeLittleEndian(long value, int bytes) throws IOException {
        for (int i = 0; i < bytes; i++) {
            // The byte cast keeps the low eight bits, so bytes go out least significant first.
            writeByte((int) (value >>> (8 * i)));
        }
    }

    private void writeByte(int value) throws IOException {
        if (position == buffer.length) {
            throw new IOException("Out of space: the buffer is smaller than the message");
        }
        buffer[position++] = (byte) value;
    }
}
