/*
 * Counts URL opens as a map from URL to URLInfo, serialized as repeated nested messages under
 * field 1. addURLInfo creates or increments an entry, and readFrom and set merge into the existing
 * map. The outer size cache is cleared on each change because it depends on the nested sizes.
 */
package com.ralnotor.proto.messages;

import com.ralnotor.proto.CodedInputStream;
import com.ralnotor.proto.CodedOutputStream;
import com.ralnotor.proto.InvalidProtocolBufferException;
import com.ralnotor.proto.WireFormat;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class URLValue implements VOIDMessage {
	private static final int TYPE_URL_INFO = 1;
	
	/**
	 * Keys are the url held inside each URLInfo value.
	 */
	private Hashtable<String, URLInfo> urls;
	private int memorizedSize = -1;
	
	public Hashtable<String, URLInfo> getFields() {
		return urls;
	}

	public void setFields(Hashtable<String, URLInfo> fields) {
		memorizedSize = 0;
		this.urls = fields;
	}

	public int getSerializedSize() {
		if (memorizedSize > 0) return memorizedSize;
		
		int size = 0;
		if (urls != null) {
			Enumeration<URLInfo> fList = urls.elements();
			while (fList.hasMoreElements()) {
				URLInfo fieldResult = fList.nextElement();
				size += CodedOutputStream.computeMessageSize(TYPE_URL_INFO, fieldResult);
			}
		}
		memorizedSize = size;
		return size;
	}
	public void writeTo(CodedOutputStream output) throws IOException {
		if (urls != null) {
			Enumeration<URLInfo> fList = urls.elements();
			while (fList.hasMoreElements()) {
				URLInfo fieldResult = fList.nextElement();
				output.writeMessage(TYPE_URL_INFO, fieldResult);
			}
		}
	}
	public void readFrom(CodedInputStream input) throws IOException {
		for (;;) {
			int tag = WireFormat.getTagFieldNumber(input.readTag());
			switch (tag) {
		        case 0:
		        	return;
		        case TYPE_URL_INFO:
		        {
		        	if (urls == null) urls = new Hashtable<String, URLInfo>();
		        	URLInfo elem = new URLInfo();
		        	input.readMessage(elem);
		        	// Entries are keyed by the decoded url, so a repeated url keeps only the last
		        	// one read.
		        	urls.put(elem.getUrl(), elem);
		        	break;
		        }
		        default: throw InvalidProtocolBufferException.invalidTag(tag);
			}
		}
	}
	public URLInfo getFieldResult(String url) {
		return urls != null ? urls.get(url) : null;
	}

	public void set(URLInfo[] results) {
		// The map is merged rather than replaced, so existing urls not in results are kept.
		memorizedSize = -1;
		if (results == null) return;
		if (urls == null) urls = new Hashtable<String, URLInfo>();
		for (int i = 0; i < results.length; ++i) {
			URLInfo f = results[i];
			urls.put(f.getUrl(), f);
		}
	}
	
	public void addURLInfo(String url) {
		// Needed even though setNumOpen clears the inner cache, because this total includes the
		// nested sizes.
		memorizedSize = 0;
		if (urls == null) urls = new Hashtable<String, URLInfo>();
		URLInfo info = urls.get(url);
		if (info == null) {
			info = new URLInfo();
			info.setUrl(url);
			urls.put(url, info);
		}
		// For example, two calls with the same url create the entry with count 1 and then raise it
		// to 2.
		info.setNumOpen(info.getNumOpen() + 1);
	}
}
