/*
 * Contract for every message type here: size, read and write over the coded streams.
 */
package com.ralnotor.proto.messages;

import com.ralnotor.proto.CodedInputStream;
import com.ralnotor.proto.CodedOutputStream;

import java.io.IOException;

public interface VOIDMessage {
	int getSerializedSize();
	void readFrom(CodedInputStream input)  throws IOException;
	void writeTo(CodedOutputStream output) throws IOException;
}
