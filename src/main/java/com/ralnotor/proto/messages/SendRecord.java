/*
 * One record in an upload: a uid, optional flags and up to four optional nested messages (timer,
 * questionnaire, URL value and ad stats), each under its own tag. writeTo and getSerializedSize
 * apply the same conditions, so the cached size matches the bytes written. readFrom fills fields
 * by tag number in any order. Setters set memorizedSize to 0, which, like -1, makes the next
 * getSerializedSize recompute, because the cache is used only when positive.
 */
package com.ralnotor.proto.messages;

import com.ralnotor.proto.CodedInputStream;
import com.ralnotor.proto.CodedOutputStream;
import com.ralnotor.proto.InvalidProtocolBufferException;
import com.ralnotor.proto.WireFormat;

import java.io.IOException;

public class SendRecord implements VOIDMessage {
    private int uid;
	private int flags;
	private TimerRecord timerRecord;
	private QuestionnaireRecord questionnaireRecord;
	private URLValue urlValue;
	private UIDAdStats uidAdStats;
	
	/**
	 * Field numbers on the wire; readFrom dispatches on them, so the order writeTo uses
	 * (questionnaire, numbered 16, before 6 and 7) does not matter to it.
	 */
	private static final int TYPE_UID = 1;
	private static final int TYPE_FLAGS = 2;
	public static final int TYPE_TIMER_RECORD = 5;
	public static final int TYPE_URL_VALUE = 6;
	public static final int TYPE_UID_AD_STATS = 7;
	public static final int TYPE_QUESTIONNAIRE_RECORD = 16;
	
	private int memorizedSize = -1;

	/**
	 * @return size of section in bytes.
	 */
	public int getSerializedSize() {
		int size;
		if(memorizedSize > 0) {
			size = memorizedSize;
		} else {
			size = CodedOutputStream.computeInt32Size(TYPE_UID, uid);
			// Only positive flags are written; zero or negative values are omitted and read back
			// as 0 on a fresh object.
			if (flags > 0) {
				size += CodedOutputStream.computeInt32Size(TYPE_FLAGS, flags);
			}
			if (timerRecord != null) {
				size += CodedOutputStream.computeMessageSize(TYPE_TIMER_RECORD, timerRecord);
			}
			if(questionnaireRecord != null) {
				size += CodedOutputStream.computeMessageSize(TYPE_QUESTIONNAIRE_RECORD, questionnaireRecord);
			}
			if(urlValue != null) {
				size += CodedOutputStream.computeMessageSize(TYPE_URL_VALUE, urlValue);
			}
			if(uidAdStats != null) {
				size += CodedOutputStream.computeMessageSize(TYPE_UID_AD_STATS, uidAdStats);
			}

			memorizedSize = size;
		}
		return size;
	}

	public void writeTo(CodedOutputStream output) throws java.io.IOException {
		// uid is always written, even when 0, while every other field is conditional.
		output.writeInt32(TYPE_UID, uid);

		if (flags > 0) {
			output.writeInt32(TYPE_FLAGS, flags);
		}
		if (timerRecord != null) {
			output.writeMessage(TYPE_TIMER_RECORD, timerRecord);
		}
		if(questionnaireRecord != null) {
			output.writeMessage(TYPE_QUESTIONNAIRE_RECORD, questionnaireRecord);
		}
		if(urlValue != null) {
			output.writeMessage(TYPE_URL_VALUE, urlValue);
		}
		if(uidAdStats != null) {
			output.writeMessage(TYPE_UID_AD_STATS, uidAdStats);
		}
	}

	public void readFrom(CodedInputStream input) throws java.io.IOException {
		for (;;) {
			int tag = input.readTag();
			int field_number = WireFormat.getTagFieldNumber(tag);
			switch (field_number) {
			case 0:
				return;
			case TYPE_UID:
				uid = input.readInt32();
				break;
			case TYPE_FLAGS:
				flags = input.readInt32();
				break;
			case TYPE_TIMER_RECORD:
				// Each nested tag builds a fresh object, so a repeated tag replaces the earlier
				// one instead of merging into it.
				timerRecord = new TimerRecord();
				input.readMessage(timerRecord);			
				break;
			case TYPE_QUESTIONNAIRE_RECORD:
				questionnaireRecord = new QuestionnaireRecord();
				input.readMessage(questionnaireRecord);
				break;
			case TYPE_URL_VALUE:
				urlValue = new URLValue();
				input.readMessage(urlValue);
				break;
			case TYPE_UID_AD_STATS:
				uidAdStats = new UIDAdStats();
				input.readMessage(uidAdStats);
				break;
			// Unknown field numbers are printed and abort the read; none are skipped.
			default:
				System.out.println("SR: " + field_number);
				throw InvalidProtocolBufferException.invalidTag(field_number);
			}
		}
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int value) {
		// Zero also forces recomputation, since the cache is used only when positive.
		memorizedSize = 0;
		uid = value;
	}

	/**
	 * <code>optional int32 flags = 2;</code>
	 */
	public int getFlags() {
		return flags;
	}

	public void setFlags(int value) {
		memorizedSize = 0;
		flags = value;
	}

	public TimerRecord getTimerRecord() {
		return timerRecord;
	}

	public void setTimerRecord(TimerRecord value) {
		memorizedSize = 0;
		this.timerRecord = value;
	}

	public QuestionnaireRecord getQuestionnaireRecord() {
		return questionnaireRecord;
	}

	public void setQuestionnaireRecord(QuestionnaireRecord value) {
		memorizedSize = 0;
		this.questionnaireRecord = value;
	}

	public void setURLValue(URLValue value) {
		memorizedSize = 0;
		this.urlValue = value;
	}

	public URLValue getURLValue() {
		return urlValue;
	}

	public UIDAdStats getUidAdStats() {
		return uidAdStats;
	}

	public void setUidAdStats(UIDAdStats uidAdStats) {
		memorizedSize = 0;
		this.uidAdStats = uidAdStats;
	}
}
