/*
 * Holds the answers of one questionnaire as FieldResult messages keyed by field id, and writes
 * each one as a repeated nested message under tag 1. readFrom rebuilds the table, so two entries
 * with the same id leave only the later one. getSerializedSize caches its total, and only
 * setFields and set clear that cache.
 */
package com.ralnotor.proto.messages;

import com.ralnotor.proto.CodedInputStream;
import com.ralnotor.proto.CodedOutputStream;
import com.ralnotor.proto.InvalidProtocolBufferException;
import com.ralnotor.proto.WireFormat;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class QuestionnaireRecord implements VOIDMessage {
	private static final int TYPE_FIELD_RESULT = 1;
	
	/**
	 * Created lazily by readFrom or set; null means no fields and serialises to nothing.
	 */
	private Hashtable<Integer, FieldResult> fields;
	
	private int memorizedSize = -1;
	/**
	 * @return the fields
	 */
	public Hashtable<Integer, FieldResult> getFields() {
		return fields;
	}

	/**
	 * @param fields the fields to set
	 */
	public void setFields(Hashtable<Integer, FieldResult> fields) {
		memorizedSize = -1;
		this.fields = fields;
	}

	/**
	 * @return size of section in bytes.
	 */
	public int getSerializedSize() {
		int size;
		// Only setFields and set clear this cache, so callers that edit a contained FieldResult
		// must re-set the fields before sizing.
		if(memorizedSize > 0) {
			size = memorizedSize;
		} else {
			size = 0;
			if(fields != null) {
				// Hashtable enumeration order is unspecified, so fields are counted and written in
				// no fixed order; readFrom does not depend on order.
				Enumeration<FieldResult> elements = fields.elements();
				while(elements.hasMoreElements()) {
					FieldResult fieldResult = elements.nextElement();
					size += CodedOutputStream.computeMessageSize(TYPE_FIELD_RESULT, fieldResult);
				}
			}
			
			memorizedSize = size;
		}
		
		return size;
	}
	
	public void writeTo(CodedOutputStream output) throws java.io.IOException {
		if(fields != null) {
			Enumeration<FieldResult> elements = fields.elements();
			while(elements.hasMoreElements()) {
				FieldResult fieldResult = elements.nextElement();
				output.writeMessage(TYPE_FIELD_RESULT, fieldResult);
			}
		}
	}
	
	public void readFrom(CodedInputStream input) throws java.io.IOException {
		while (true) {
			int tag = input.readTag();
			int field_number = WireFormat.getTagFieldNumber(tag);
			
			switch (field_number) {
			case 0:
				return;
			case TYPE_FIELD_RESULT:
				if(fields == null)
					fields = new Hashtable<Integer, FieldResult>();
				FieldResult fr = new FieldResult();
				input.readMessage(fr);
				// Keyed by the id read from the nested message, so a repeated id overwrites the
				// earlier entry.
				fields.put(fr.getId(), fr);
				break;
			default:
				System.out.println("QR: " + field_number);
				throw InvalidProtocolBufferException.invalidTag(field_number);
			}
		}
	}
	
	public FieldResult getFieldResult(int id) {
		return fields != null ? fields.get(id) : null;
	}

	
	public void set(FieldResult[] fieldResults) {
		memorizedSize = -1;
		if(fieldResults != null) {
			if(fields == null)
				fields = new Hashtable<Integer, FieldResult>();
			for(int i = 0; i < fieldResults.length; i++) {
				FieldResult fr = fieldResults[i];
				fields.put(fr.getId(), fr);
			}
		}
	}
}
