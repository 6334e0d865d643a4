/*
 * Holds one URL and how many times it was opened, encoded as int32 field 1 and string field 2. The
 * size is kept in memorizedSize until a setter clears it.
 */
package com.ralnotor.proto.messages;

import com.ralnotor.proto.CodedInputStream;
import com.ralnotor.proto.CodedOutputStream;
import com.ralnotor.proto.InvalidProtocolBufferException;
import com.ralnotor.proto.WireFormat;

import java.io.IOException;

public class URLInfo implements VOIDMessage {
	private static final int TYPE_NUM_OPEN = 1;
	private static final int TYPE_URL = 2;
	
	private int num_open;
	private String url;
	private int memorizedSize = -1;

	public int getSerializedSize() {
		// Only a positive value counts as cached, so the setters' 0 forces a recompute just as -1
		// does.
		if (memorizedSize > 0) return memorizedSize;
		
		int size = CodedOutputStream.computeInt32Size(TYPE_NUM_OPEN, num_open);
		size += CodedOutputStream.computeStringSize(TYPE_URL, url);
		
		memorizedSize = size;
		return size;
	}
	public void readFrom(CodedInputStream input) throws IOException {
		for (;;) {
			int tag = WireFormat.getTagFieldNumber(input.readTag());
			switch (tag) {
		        case 0:
		        	// A zero tag ends the message; fields not seen keep their current values.
		        	return;
		        case TYPE_NUM_OPEN:
		        	num_open = input.readInt32();
		        	break;
		        case TYPE_URL:
		        	url = input.readString();
		        	break;
		        // Any other field number is printed and then rejected, so newer fields cannot be
		        // skipped.
		        default: System.out.println("TR: " + tag); throw InvalidProtocolBufferException.invalidTag(tag);
			}
		}
	}

	public void writeTo(CodedOutputStream output) throws IOException {
		// Both fields are always written, even when num_open is 0.
		output.writeInt32(TYPE_NUM_OPEN, num_open);
		output.writeString(TYPE_URL, url);
	}
	
	public void setUrl(String url) {
		memorizedSize = 0;
		this.url = url;
	}
	public String getUrl() {
		return url;
	}
	public void setNumOpen(int num_open) {
		this.memorizedSize = 0;
		this.num_open = num_open;
	}
	public int getNumOpen() {
		return num_open;
	}
}
