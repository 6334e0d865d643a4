/*
 * Decodes the wire format from one byte array by moving a position toward a limit. Every read goes
 * through readByte, which throws truncatedMessage at the limit, so no read passes the end of the
 * array or of the embedded message being read. readMessage narrows the limit to the embedded
 * length, lets the message read itself up to that point, checks that it used every byte and
 * restores the outer limit.
 */
package com.ralnotor.proto;

import com.ralnotor.proto.messages.VOIDMessage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads protocol buffer fields from a byte array. readTag returns 0 at the end of the input or
 * of the embedded message being read, which is where the messages' readFrom loops stop.
 */
public final class CodedInputStream {
    private final byte[] buffer;
    private int position;
    /**
     * End of the readable region: the array length, or the end of the embedded message being read.
     */
    private int limit;

    private CodedInputStream(byte[] buffer) {
        this.buffer = buffer;
        this.limit = buffer.length;
    }

    public static CodedInputStream newInstance(byte[] buffer) {
        return new CodedInputStream(buffer);
    }

    public int readTag() throws IOException {
        if (position == limit) {
            return 0;
        }
        // Field number 0 is no field, so a tag whose bits above the wire type are all zero is
        // rejected; for example, tag 2 is rejected.
        int tag = (int) readVarint();
        if (WireFormat.getTagFieldNumber(tag) == 0) {
            throw InvalidProtocolBufferException.invalidTag(tag);
        }
        return tag;
    }

    public int readInt32() throws IOException {
        // Keeps the low 32 bits, so a negative value written sign-extended to ten bytes comes back
        // as the same int.
        return (int) readVarint();
    }

    public long readInt64() throws IOException {
        return readVarint();
    }

    public int readFixed32() throws IOException {
        return (int) readLittleEndian(4);
    }

    public long readFixed64() throws IOException {
        return readLittleEndian(8);
    }

    public boolean readBool() throws IOException {
        return readVarint() != 0;
    }

    public String readString() throws IOException {
        int length = readLength();
        String value = new String(buffer, position, length, StandardCharsets.UTF_8);
        position += length;
        return value;
    }

    public ByteString readBytes() throws IOException {
        int length = readLength();
        // Copies the bytes, so the ByteString shares nothing with the input array.
        ByteString value = ByteString.copyFrom(buffer, position, length);
        position += length;
        return value;
    }

    public void readMessage(VOIDMessage message) throws IOException {
        int length = readLength();
        int oldLimit = limit;
        // Example: limit 20, position 5 and length 8 give limit 13, where the message's readTag
        // then returns 0.
        limit = position + length;
        message.readFrom(this);
        // A message that returns before reaching the limit leaves bytes unread, and it is
        // rejected.
        if (position != limit) {
            throw InvalidProtocolBufferException.truncatedMessage();
        }
        limit = oldLimit;
    }

    private int readLength() throws IOException {
        int length = (int) readVarint();
        // A varint above Integer.MAX_VALUE turns negative in the cast. Both a negative length and
        // a length past the limit are rejected before any bytes are read.
        if (length < 0 || length > limit - position) {
            throw InvalidProtocolBufferException.truncatedMessage();
        }
        return length;
    }

    private long readVarint() throws IOException {
        long result = 0;
        // Reads at most ten bytes, for shifts 0 to 63. For example, 0xAC 0x02 gives 0x2C | 2 << 7
        // = 300.
        for (int shift = 0; shift < 64; shift += 7) {
            int b = readByte();
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
        }
        throw InvalidProtocolBufferException.malformedVarint();
    }

    private long readLittleEndian(int bytes) throws IOException {
        long result = 0;
        for (int i = 0; i < bytes; i++) {
            // Least significant byte first: 0x01 0x02 0x00 0x00 reads as 0x0201 = 513.
            result |= (long) readByte() << (8 * i);
        }
        return result;
    }

    private int readByte() throws IOException {
        if (position == limit) {
            throw InvalidProtocolBufferException.truncatedMessage();
        }
        return buffer[position++] & 0xFF;
    }
}
