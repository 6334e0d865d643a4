/*
 * The outer upload envelope holds a platform id, an optional subscription id, an optional header,
 * any number of SendRecord messages and an install id, all serialised as tagged fields.
 * getSerializedSize counts exactly what writeTo emits and caches the total, and setters set the
 * cache to 0 so it is recomputed. readFrom collects records into a list and converts it to an
 * array only when the message ends.
 */
package com.ralnotor.proto.messages;

import com.ralnotor.proto.ByteString;
import com.ralnotor.proto.CodedInputStream;
import com.ralnotor.proto.CodedOutputStream;
import com.ralnotor.proto.InvalidProtocolBufferException;
import com.ralnotor.proto.WireFormat;
import com.ralnotor.proto.manager.VOIDHeader;
import com.ralnotor.reader.Defines;

import java.io.IOException;
import java.util.ArrayList;

public class SendStruct implements VOIDMessage {
	/**
	 * Defaults to the build's platform constant and is always written, even when set to 0.
	 */
	private int platform = Defines.PLATFORM_ID;
	private int subscription_id;
	private VOIDHeader header;
	private SendRecord[] records;
	/**
	 * The constructor gives this a 16-byte buffer, so writeTo always has an install id to write;
	 * setInstall_id can replace it.
	 */
	private ByteString install_id;
	private int memorizedSize = -1;
	
	private static final int TYPE_INSTALL_ID = 1;
	private static final int TYPE_PLATFORM = 2;
	private static final int TYPE_SUBSCRIPTION_KEY = 3;
	private static final int TYPE_VOID_HEADER = 14;
	private static final int TYPE_SEND_RECORD = 15;
	
	public SendStruct() {
		install_id = ByteString.copyFrom(new byte[16]);
	}
	
	@Override
	public int getSerializedSize() {
		int size;
		if(memorizedSize > 0) {
			size = memorizedSize;
		} else {
			size = 0;
			size += CodedOutputStream.computeInt32Size(TYPE_PLATFORM, platform);
			if(subscription_id > 0) {
				size += CodedOutputStream.computeInt32Size(TYPE_SUBSCRIPTION_KEY, subscription_id);
			}
			if(header != null) {
				size += CodedOutputStream.computeMessageSize(TYPE_VOID_HEADER, header);
			}
			if (records != null) {
				for (int i = 0; i < records.length; i++) {
					SendRecord element = records[i];
					size += CodedOutputStream.computeMessageSize(TYPE_SEND_RECORD, element);
				}
			}
			size += CodedOutputStream.computeBytesSize(TYPE_INSTALL_ID, install_id);

			memorizedSize = size;
		}
		
		return size;
	}

	@Override
	public void readFrom(CodedInputStream input) throws IOException {
		// listrecords lives for the whole read, so each SendRecord tag appends rather than
		// replaces.
		for (ArrayList<SendRecord> listrecords = new ArrayList<SendRecord>(); true;) {
			int tag = input.readTag();
			int field_number = WireFormat.getTagFieldNumber(tag);
		
			switch (field_number) {
				case 0:
					// records is replaced only when at least one record arrived; with none, the
					// previous array, possibly null, is kept.
					int size = listrecords.size();
					if(size > 0) {
						records = new SendRecord[size];
						listrecords.toArray(records);
					}
					return;
				case TYPE_INSTALL_ID:
					install_id = input.readBytes();
					break;
				case TYPE_PLATFORM:
					platform = input.readInt32();
					break;
				case TYPE_SUBSCRIPTION_KEY:
					subscription_id = input.readInt32();
					break;
				case TYPE_VOID_HEADER:
					// Each header tag builds a new VOIDHeader(2), replacing any earlier one.
					header = new VOIDHeader(2);
					input.readMessage(header);
					break;
				case TYPE_SEND_RECORD:
					SendRecord record = new SendRecord();
					input.readMessage(record);
					listrecords.add(record);
					break;	
				default:
					throw InvalidProtocolBufferException.invalidTag(field_number);
			}
		}
	}

	@Override
	public void writeTo(CodedOutputStream output) throws IOException {
		// Fields go out in the order subscription, platform, header, records, install id; readFrom
		// dispatches by number, so it does not need this order.
		if(subscription_id > 0) {
			output.writeInt32(TYPE_SUBSCRIPTION_KEY, subscription_id);
		}
		output.writeInt32(TYPE_PLATFORM, platform);
		if(header != null) {
			output.writeMessage(TYPE_VOID_HEADER, header);
		}
		if(records != null) {
			for(int i = 0; i < records.length; i++) {
				SendRecord element = records[i];
				output.writeMessage(TYPE_SEND_RECORD, element);
			}
		}
		output.writeBytes(TYPE_INSTALL_ID, install_id);
	}

	public ByteString getInstall_id() {
		return install_id;
	}

	public void setInstall_id(ByteString value) {
		memorizedSize = 0;
		install_id = value;
	}

	public int getPlatform() {
		return platform;
	}

	public void setPlatform(int value) {
		memorizedSize = 0;
		platform = value;
	}

	public int getSubscription_id() {
		return subscription_id;
	}

	public void setSubscription_id(int value) {
		memorizedSize = 0;
		subscription_id = value;
	}

	public VOIDHeader getHeader() {
		return header;
	}

	public void setHeader(VOIDHeader value) {
		memorizedSize = 0;
		header = value;
	}

	public SendRecord[] getRecords() {
		return records;
	}

	public void setRecords(SendRecord[] records) {
		memorizedSize = 0;
		this.records = records;
	}
}
