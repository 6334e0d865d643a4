/*
 * Holds a count of opens and a time spent as two int32 fields, both always written, even when
 * zero. The size is computed once and cached, and both setters reset the cache to -1.
 */
package com.ralnotor.proto.messages;

import com.ralnotor.proto.CodedInputStream;
import com.ralnotor.proto.CodedOutputStream;
import com.ralnotor.proto.InvalidProtocolBufferException;
import com.ralnotor.proto.WireFormat;

import java.io.IOException;

public class TimerRecord implements VOIDMessage {
	private int num_open;
	private int time_spent;
	private static final int TYPE_NUM_OPEN = 1;
	private static final int TYPE_TIME_SPENT = 2;

	private int memorizedSize = -1;
	
	@Override
	public int getSerializedSize() {
		int size;
		if (memorizedSize > 0) {
			size = memorizedSize;
		} else {
			size = CodedOutputStream.computeInt32Size(TYPE_NUM_OPEN, num_open);
			size += CodedOutputStream.computeInt32Size(TYPE_TIME_SPENT, time_spent);
			
			memorizedSize = size;
		}
		
		return size;
	}

	@Override
	public void readFrom(CodedInputStream input) throws IOException {
		// Reads until field number 0, so a field that appears twice keeps its last value; any
		// other number throws.
		while (true) {
			int tag = input.readTag();
			int field_number = WireFormat.getTagFieldNumber(tag);
			
			switch (field_number) {
				case 0:
					return;
				case TYPE_NUM_OPEN:
					num_open = input.readInt32();
					break;
				case TYPE_TIME_SPENT:
					time_spent = input.readInt32();
					break;
				default:
					System.out.println("TR: " + field_number);
					throw InvalidProtocolBufferException.invalidTag(field_number);
			}
		}
	}

	@Override
	public void writeTo(CodedOutputStream output) throws IOException {
		output.writeInt32(TYPE_NUM_OPEN, num_open);
		output.writeInt32(TYPE_TIME_SPENT, time_spent);
	}
	
	/**
	 * Resetting the cache keeps getSerializedSize in step with the new value before the record is
	 * written again.
	 */
	public void setTimeSpent(int time) {
		time_spent = time;
		memorizedSize = -1;
	}
	
	public int getTimeSpent() {
		return time_spent;
	}
	
	public void setNumOpen(int num) {
		num_open = num;
		memorizedSize = -1;
	}
	
	public int getNumOpen() {
		return num_open;
	}
}
