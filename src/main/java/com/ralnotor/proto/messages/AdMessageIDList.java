/*
 * Carries a set of message ids as repeated field-1 int32 entries. Because the ids live in a
 * TreeSet, duplicates collapse and both writeTo and getSerializedSize walk them in ascending
 * order. readFrom, adId and removeId all update that one set, and setIdList, adId and a successful
 * removeId clear the cached size.
 */
package com.ralnotor.proto.messages;

import com.ralnotor.proto.CodedInputStream;
import com.ralnotor.proto.CodedOutputStream;
import com.ralnotor.proto.InvalidProtocolBufferException;
import com.ralnotor.proto.WireFormat;

import java.io.IOException;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * 消息ID列表。包含消息的ID号。
 *
 */
public class AdMessageIDList implements VOIDMessage {

	private static final int TYPE_ID_LIST = 1;

	private TreeSet<Integer> idList;

	private int memorizedSize = 0;

	public int getSerializedSize() {
		int size;
		if (memorizedSize > 0) {
			size = memorizedSize;
		} else {
			size = 0;
			if (idList != null) {
				Iterator<Integer> iter = idList.iterator();
				while (iter.hasNext()) {
					size += CodedOutputStream.computeInt32Size(TYPE_ID_LIST, iter.next());
				}
			}
			memorizedSize = size;
		}
		return size;
	}

	public void writeTo(CodedOutputStream output) throws IOException {
		if (idList != null) {
			Iterator<Integer> iter = idList.iterator();
			while (iter.hasNext()) {
				output.writeInt32(TYPE_ID_LIST, iter.next());
			}
		}
	}

	public void readFrom(CodedInputStream input) throws IOException {
		int tag;
		while (true) {
			tag = WireFormat.getTagFieldNumber(input.readTag());
			if (tag == 0) {
				break;
			}
			switch (tag) {
			case TYPE_ID_LIST:
				// Entries merge into any existing set instead of replacing it; input 3, 1, 3 on a
				// fresh object gives {1, 3}, which is later written as 1 then 3.
				if (idList == null) {
					idList = new TreeSet<Integer>();
				}
				idList.add(input.readInt32());
				break;
			default:
				throw InvalidProtocolBufferException.invalidTag(tag);
			}
		}
	}

	public void setIdList(TreeSet<Integer> idList) {
		memorizedSize = 0;
		this.idList = idList;
	}

	public TreeSet<Integer> getIdList() {
		return idList;
	}

	/**
	 * Clears the cache even when id is already present and the set does not change.
	 */
	public void adId(int id) {
		memorizedSize = 0;
		if (idList == null) {
			idList = new TreeSet<Integer>();
		}
		idList.add(id);
	}

	public boolean removeId(int id) {
		if (idList == null) {
			return false;
		}
		if (idList.remove(id)) {
			memorizedSize = 0;
			return true;
		}
		return false;
	}

	public int size() {
		return idList == null ? 0 : idList.size();
	}
}
