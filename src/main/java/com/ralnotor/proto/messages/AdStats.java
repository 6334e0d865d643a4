/*
 * Holds click and display counters for one ad as four optional int32 fields numbered 1 to 4.
 * getSerializedSize counts a field and writeTo writes it only when it is positive, and readFrom
 * sets whichever fields arrive. The setters clear the cached size.
 */
package com.ralnotor.proto.messages;

import com.ralnotor.proto.CodedInputStream;
import com.ralnotor.proto.CodedOutputStream;
import com.ralnotor.proto.InvalidProtocolBufferException;
import com.ralnotor.proto.WireFormat;

import java.io.IOException;

/**
 * 广告的点击和显示统计
 *
 */
public class AdStats implements VOIDMessage {
	private static final int TYPE_ADID = 1;
	private static final int TYPE_NUM_SHOWED = 2;
	private static final int TYPE_TIME_SHOWED = 3;
	private static final int TYPE_NUM_CLICKED = 4;

	private int adid;
	private int num_showed;
	private int time_showed;
	private int num_clicked;

	/**
	 * 0 means not cached; an object whose fields are all 0 or negative serializes to 0 bytes, so
	 * its size is recomputed on every call.
	 */
	private int memorizedSize = 0;

	public int getSerializedSize() {
		int size;
		if (memorizedSize > 0) {
			size = memorizedSize;
		} else {
			size = 0;
			if (adid > 0) {
				size += CodedOutputStream.computeInt32Size(TYPE_ADID, adid);
			}
			if (num_showed > 0) {
				size += CodedOutputStream.computeInt32Size(TYPE_NUM_SHOWED, num_showed);
			}
			if (time_showed > 0) {
				size += CodedOutputStream.computeInt32Size(TYPE_TIME_SHOWED, time_showed);
			}
			if (num_clicked > 0) {
				size += CodedOutputStream.computeInt32Size(TYPE_NUM_CLICKED, num_clicked);
			}
			memorizedSize = size;
		}
		return size;
	}

	public void readFrom(CodedInputStream input) throws IOException {
		int tag;
		while (true) {
			// A tag with field number 0 ends the loop; any number other than 1 to 4 throws
			// InvalidProtocolBufferException.
			tag = WireFormat.getTagFieldNumber(input.readTag());
			if (tag == 0) {
				break;
			}
			switch (tag) {
			case TYPE_ADID:
				adid = input.readInt32();
				break;
			case TYPE_NUM_SHOWED:
				num_showed = input.readInt32();
				break;
			case TYPE_TIME_SHOWED:
				time_showed = input.readInt32();
				break;
			case TYPE_NUM_CLICKED:
				num_clicked = input.readInt32();
				break;
			default:
				throw InvalidProtocolBufferException.invalidTag(tag);
			}
		}
	}

	/**
	 * Fields go out in number order 1 to 4. A counter of 0 is left out, so a reader on a fresh
	 * object sees the same 0 it has by default, and a negative value such as -5 is also left out
	 * and reads back as 0.
	 */
	public void writeTo(CodedOutputStream output) throws IOException {
		if (adid > 0) {
			output.writeInt32(TYPE_ADID, adid);
		}
		if (num_showed > 0) {
			output.writeInt32(TYPE_NUM_SHOWED, num_showed);
		}
		if (time_showed > 0) {
			output.writeInt32(TYPE_TIME_SHOWED, time_showed);
		}
		if (num_clicked > 0) {
			output.writeInt32(TYPE_NUM_CLICKED, num_clicked);
		}
	}

	public int getAdid() {
		return adid;
	}

	public void setAdid(int adid) {
		memorizedSize = 0;
		this.adid = adid;
	}

	public int getNum_showed() {
		return num_showed;
	}

	public void setNum_showed(int num_showed) {
		memorizedSize = 0;
		this.num_showed = num_showed;
	}

	public int getTime_showed() {
		return time_showed;
	}

	public void setTime_showed(int time_showed) {
		memorizedSize = 0;
		this.time_showed = time_showed;
	}

	public int getNum_clicked() {
		return num_clicked;
	}

	public void setNum_clicked(int num_clicked) {
		memorizedSize = 0;
		this.num_clicked = num_clicked;
	}
}
