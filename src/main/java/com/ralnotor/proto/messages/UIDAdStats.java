/*
 * Holds per-ad statistics keyed by ad id and converts them to and from a protocol-buffer-style
 * stream, writing each entry as a repeated nested message under field 1. The size is computed once
 * and kept in memorizedSize until a setter, set or addAdStats resets it. readFrom adds entries to
 * the existing map, so reading into a used instance merges with what is already there.
 */
package com.ralnotor.proto.messages;

import com.ralnotor.proto.CodedInputStream;
import com.ralnotor.proto.CodedOutputStream;
import com.ralnotor.proto.InvalidProtocolBufferException;
import com.ralnotor.proto.WireFormat;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class UIDAdStats implements VOIDMessage {
	private static final int TYPE_AD_STATS = 1;
	
	private Hashtable<Integer, AdStats> ad_stats;
	/**
	 * -1 means not yet computed; getSerializedSize trusts only values above zero.
	 */
	private int memorizedSize = -1;
	
	public Hashtable<Integer, AdStats> getAd_stats() {
		return ad_stats;
	}
	public void setAd_stats(Hashtable<Integer, AdStats> ad_stats) {
		memorizedSize = -1;
		this.ad_stats = ad_stats;
	}
	public int getSerializedSize() {
		// An empty map gives size 0, which fails this test, so an empty message is recomputed on
		// each call.
		if (memorizedSize > 0) return memorizedSize;
		
		int size = 0;
		if (ad_stats != null) {
			// Hashtable enumeration order is unspecified, so entries may be written in a different
			// order than they were added.
			Enumeration<AdStats> fList = ad_stats.elements();
			while (fList.hasMoreElements()) {
				AdStats fieldResult = fList.nextElement();
				size += CodedOutputStream.computeMessageSize(TYPE_AD_STATS, fieldResult);
			}
		}
		memorizedSize = size;
		return size;
	}
	public void writeTo(CodedOutputStream output) throws IOException {
		if (ad_stats != null) {
			Enumeration<AdStats> fList = ad_stats.elements();
			while (fList.hasMoreElements()) {
				AdStats fieldResult = fList.nextElement();
				output.writeMessage(TYPE_AD_STATS, fieldResult);
			}
		}
	}
	public void readFrom(CodedInputStream input) throws IOException {
		for (;;) {
			// Field number 0 comes from a zero tag, which marks the end of the message or stream.
			int tag = WireFormat.getTagFieldNumber(input.readTag());
			switch (tag) {
		        case 0:
		        	memorizedSize = 0;
		        	return;
		        case TYPE_AD_STATS:
		        {
		        	if (ad_stats == null) ad_stats = new Hashtable<Integer, AdStats>();
		          AdStats elem = new AdStats();
		          input.readMessage(elem);
		          // A later entry with the same ad id replaces the earlier one.
		          ad_stats.put(elem.getAdid(), elem);
		          break;
		        }
		        default: throw InvalidProtocolBufferException.invalidTag(tag);
			}
		}
	}
	public AdStats getAdStats(int adid) {
		return ad_stats != null ? ad_stats.get(adid) : null;
	}
	public void set(AdStats[] adStats) {
		memorizedSize = -1;
		if (adStats == null) return;
		if (ad_stats == null) ad_stats = new Hashtable<Integer, AdStats>();
		for (int i = 0; i < adStats.length; ++i) {
			AdStats a = adStats[i];
			// A null element in the array makes getAdid throw here.
			ad_stats.put(a.getAdid(), a);
		}
	}

	public void addAdStats(AdStats adStats) {
		if (adStats == null) return;
		if (ad_stats == null) ad_stats = new Hashtable<Integer, AdStats>();
		memorizedSize = 0;
		ad_stats.put(adStats.getAdid(), adStats);
	}
}
