/*
 * Packs and unpacks tags: makeTag(1, WIRETYPE_LENGTH_DELIMITED) gives 1 << 3 | 2 = 10, and
 * getTagFieldNumber(10) shifts back to 1.
 */
package com.ralnotor.proto;

/**
 * Tags of the protocol buffer wire format: the field number above three bits of wire type.
 */
public final class WireFormat {
    static final int WIRETYPE_VARINT = 0;
    static final int WIRETYPE_FIXED64 = 1;
    static final int WIRETYPE_LENGTH_DELIMITED = 2;
    static final int WIRETYPE_FIXED32 = 5;

    private static final int TAG_TYPE_BITS = 3;

    private WireFormat() {
    }

    static int makeTag(int fieldNumber, int wireType) {
        return (fieldNumber << TAG_TYPE_BITS) | wireType;
    }

    public static int getTagFieldNumber(int tag) {
        // The shift is unsigned, so a tag with the sign bit set gives a large positive field
        // number, not a negative one.
        return tag >>> TAG_TYPE_BITS;
    }
}
