/*
 * Wraps one optional bytes field (number 1) as a VOIDMessage: writeTo emits it only when it is
 * set, readFrom fills it from tagged input, and getSerializedSize caches the computed length in
 * memorizedSize until setContent clears it.
 */
package com.ralnotor.proto.messages;

import com.ralnotor.proto.ByteString;
import com.ralnotor.proto.CodedInputStream;
import com.ralnotor.proto.CodedOutputStream;
import com.ralnotor.proto.InvalidProtocolBufferException;
import com.ralnotor.proto.WireFormat;

import java.io.IOException;

/**
 * 广告消息中的广告内容
 *
 */
public class AdContent implements VOIDMessage {

	private static final int TYPE_CONTENT = 1;

	private ByteString content;

	/**
	 * Cached result of getSerializedSize; 0 means not cached, so an empty message, whose size is
	 * 0, is recomputed on every call.
	 */
	private int memorizedSize = 0;

	public int getSerializedSize() {
		int size;
		if (memorizedSize > 0) {
			size = memorizedSize;
		} else {
			size = 0;
			if (content != null) {
				size += CodedOutputStream.computeBytesSize(TYPE_CONTENT, content);
			}
			memorizedSize = size;
		}
		return size;
	}

	public void writeTo(CodedOutputStream output) throws IOException {
		if (content != null) {
			output.writeBytes(TYPE_CONTENT, content);
		}
	}

	/**
	 * Reads until a tag with field number 0 arrives; a repeated field 1 overwrites the earlier
	 * value, and any other field number throws.
	 */
	public void readFrom(CodedInputStream input) throws IOException {
		int tag;
		while (true) {
			tag = WireFormat.getTagFieldNumber(input.readTag());
			if (tag == 0) {
				break;
			}
			switch (tag) {
			case TYPE_CONTENT:
				content = input.readBytes();
				break;
			default:
				throw InvalidProtocolBufferException.invalidTag(tag);
			}
		}
	}

	public void setContent(ByteString content) {
		memorizedSize = 0;
		this.content = content;
	}

	public byte[] getContent() {
		return content != null ? content.toByteArray() : null;
	}
}
