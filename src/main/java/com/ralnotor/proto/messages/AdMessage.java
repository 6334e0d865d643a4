/*
 * Encodes one advertisement as a tagged field message: an id, a content type and optional size,
 * placement, timing, keyword, click-target, flag, alternate-text, user-id and binary-content
 * fields. writeTo and getSerializedSize must cover the same fields under the same conditions,
 * because the cached size has to describe exactly what writeTo emits. readFrom reverses the
 * encoding and gathers repeated uid and keyword entries into lists before turning them into
 * arrays. Every setter clears memorizedSize, so the next size query recomputes. The TYPE_*
 * constants are the wire field numbers, and the CONTENT_TYPE_* and POSITION_* constants are values
 * for content_type and position.
 */
package com.ralnotor.proto.messages;

import com.ralnotor.proto.ByteString;
import com.ralnotor.proto.CodedInputStream;
import com.ralnotor.proto.CodedOutputStream;
import com.ralnotor.proto.InvalidProtocolBufferException;
import com.ralnotor.proto.WireFormat;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 广告消息。每个消息都拥有一个id；
 * 消息可以指定一个消息内容，用以携带HTML或者GIF/JPG等格式；
 * 消息可以指定一个点击行为，指向一个外部链接或者书签
 *
 */
public class AdMessage implements VOIDMessage {

	public static final int CONTENT_TYPE_GIF = 1;
	public static final int CONTENT_TYPE_JPEG = 2;
	public static final int CONTENT_TYPE_PNG = 3;
	public static final int CONTENT_TYPE_HTML = 100;

	/**
	 * 标记内容已删除
	 */
	public static final int CONTENT_TYPE_DELETED = 101;

	/**
	 * 屏幕上方
	 */
	public final static int POSITION_TOP = 1;

	/**
	 * 屏幕右方
	 */
	public final static int POSITION_RIGHT = 2;

	/**
	 * 屏幕下方
	 */
	public final static int POSITION_BOTTOM = 3;

	/**
	 * 左侧
	 */
	public final static int POSITION_LEFT = 4;

	/**
	 * 全屏广告
	 */
	public final static int POSITION_FULL = 5;

	public final static int POSITION_FLAGS_RECURSIVE = 1;
	public final static int POSITION_FLAGS_AT_STARTUP = 2;

	/**
	 * Wire field numbers; gaps such as 3 and 12 to 15 are not used, and readFrom throws on any
	 * number not listed here.
	 */
	private static final int TYPE_AD_MESSAGE_ID = 1;
	private static final int TYPE_CONTENT_TYPE = 2;
	private static final int TYPE_WIDTH = 4;
	private static final int TYPE_HEIGHT = 5;
	private static final int TYPE_UID = 6;
	private static final int TYPE_POSITION = 7;
	private static final int TYPE_EXPIRES = 8;
	private static final int TYPE_TTL = 9;
	private static final int TYPE_KEYWORD = 10;
	private static final int TYPE_RECEIVED = 11;
	private static final int TYPE_TARGET_EXT_LINK = 16;
	private static final int TYPE_TARGET_UID = 17;
	private static final int TYPE_TARGET_BOOKMARK = 18;
	private static final int TYPE_FLAGS = 19;
	private static final int TYPE_ALT_TEXT = 99;
	private static final int TYPE_CONTENT = 100;

	/**
	 * 消息内容类型
	 */
	private int content_type;

	/**
	 * 消息对应的id
	 */
	private int ad_message_id;

	/**
	 * 宽
	 */
	private int width;

	/**
	 * 高
	 */
	private int height;

	/**
	 * 消息指定的用户ID
	 */
	private int uid[];

	/**
	 * 消息推出的位置，取值见POSITION_*常量
	 */
	private int position;

	/**
	 * 消息的过期时间。此项在0时忽略。
	 */
	private long expires;

	/**
	 * 消息的生存期
	 */
	private int ttl;

	/**
	 * 关键字列表
	 */
	private String[] keyword;

	/**
	 * 广告点击后跳转到的外部链接
	 */
	private String target_ext_link;

	/**
	 * 点击目标对应的用户ID
	 */
	private int target_uid;

	/**
	 * 广告点击后将定位的书签名
	 */
	private String target_bookmark;

	/**
	 * 消息内容包含的二进制内容
	 */
	private ByteString content;

	/**
	 * 消息显示标记
	 */
	private int flags;

	/**
	 * 消息被收到的时间
	 */
	private long received;

	/**
	 * 广告无法显示时的替代文本
	 */
	private String alt_text;

	/**
	 * Cached size; it starts at -1 and becomes 0 after any setter, and because only a positive
	 * value counts as cached, both mean recompute.
	 */
	private int memorizedSize = -1;

	public int getSerializedSize() {
		int size;
		if (memorizedSize > 0) {
			size = memorizedSize;
		} else {
			// content_type and ad_message_id are always counted, even when 0, to match writeTo;
			// every other scalar is counted only when it is positive.
			size = CodedOutputStream.computeInt32Size(TYPE_CONTENT_TYPE, content_type);
			size += CodedOutputStream.computeInt32Size(TYPE_AD_MESSAGE_ID, ad_message_id);
			if (width > 0) {
				size += CodedOutputStream.computeInt32Size(TYPE_WIDTH, width);
			}
			if (height > 0) {
				size += CodedOutputStream.computeInt32Size(TYPE_HEIGHT, height);
			}
			if (position > 0) {
				size += CodedOutputStream.computeInt32Size(TYPE_POSITION, position);
			}
			if (expires > 0) {
				size += CodedOutputStream.computeInt64Size(TYPE_EXPIRES, expires);
			}
			if (ttl > 0) {
				size += CodedOutputStream.computeInt32Size(TYPE_TTL, ttl);
			}
			// Each keyword adds its own field-10 entry, so an array of three strings adds three
			// tagged strings, and an empty array adds nothing.
			if (keyword != null && keyword.length > 0) {
				for (int i = 0; i < keyword.length; i++) {
					size += CodedOutputStream.computeStringSize(TYPE_KEYWORD, keyword[i]);
				}
			}
			if (received > 0) {
				size += CodedOutputStream.computeInt64Size(TYPE_RECEIVED, received);
			}
			if (target_ext_link != null) {
				size += CodedOutputStream.computeStringSize(TYPE_TARGET_EXT_LINK, target_ext_link);
			}
			if (target_uid > 0) {
				size += CodedOutputStream.computeInt32Size(TYPE_TARGET_UID, target_uid);
			}
			if (target_bookmark != null) {
				size += CodedOutputStream.computeStringSize(TYPE_TARGET_BOOKMARK, target_bookmark);
			}
			if (flags > 0) {
				size += CodedOutputStream.computeInt32Size(TYPE_FLAGS, flags);
			}
			if (alt_text != null) {
				size += CodedOutputStream.computeStringSize(TYPE_ALT_TEXT, alt_text);
			}
			// uid is not packed: each element costs a separate field-6 entry, including elements
			// that are 0 or negative.
			if (uid != null) {
				for (int i = 0; i < uid.length; i++) {
					size += CodedOutputStream.computeInt32Size(TYPE_UID, uid[i]);
				}
			}
			if (content != null) {
				size += CodedOutputStream.computeBytesSize(TYPE_CONTENT, content);
			}
			// Any later setter resets this cache; adding a field means changing this method,
			// writeTo and readFrom together.
			memorizedSize = size;
		}
		return size;
	}

	/**
	 * Fields are not written in number order, since keywords and received come before position;
	 * readFrom dispatches by field number, so the order on the wire does not matter to it.
	 */
	public void writeTo(CodedOutputStream output) throws IOException {
		output.writeInt32(TYPE_CONTENT_TYPE, content_type);
		output.writeInt32(TYPE_AD_MESSAGE_ID, ad_message_id);
		// Zero or negative values of width, height and the other guarded scalars are not written,
		// so after a round trip into a fresh object they read back as 0; for example, a width of
		// -1 comes back as 0.
		if (width > 0) {
			output.writeInt32(TYPE_WIDTH, width);
		}
		if (height > 0) {
			output.writeInt32(TYPE_HEIGHT, height);
		}
		if (keyword != null && keyword.length > 0) {
			for (int i = 0; i < keyword.length; i++) {
				output.writeString(TYPE_KEYWORD, keyword[i]);
			}
		}
		if (received > 0) {
			output.writeInt64(TYPE_RECEIVED, received);
		}
		if (position > 0) {
			output.writeInt32(TYPE_POSITION, position);
		}
		if (expires > 0) {
			output.writeInt64(TYPE_EXPIRES, expires);
		}
		if (ttl > 0) {
			output.writeInt32(TYPE_TTL, ttl);
		}
		if (target_ext_link != null) {
			output.writeString(TYPE_TARGET_EXT_LINK, target_ext_link);
		}
		if (target_uid > 0) {
			output.writeInt32(TYPE_TARGET_UID, target_uid);
		}
		if (target_bookmark != null) {
			output.writeString(TYPE_TARGET_BOOKMARK, target_bookmark);
		}
		if (flags > 0) {
			output.writeInt32(TYPE_FLAGS, flags);
		}
		if (alt_text != null) {
			output.writeString(TYPE_ALT_TEXT, alt_text);
		}
		if (uid != null) {
			for (int i = 0; i < uid.length; i++) {
				output.writeInt32(TYPE_UID, uid[i]);
			}
		}
		if (content != null) {
			output.writeBytes(TYPE_CONTENT, content);
		}
	}

	public void readFrom(CodedInputStream input) throws IOException {
		int tag;
		// Repeated uid and keyword entries are collected here because their count is not known
		// until the input ends.
		ArrayList<Integer> uidArray = null;
		ArrayList<String> keywordArray = null;
		while (true) {
			// Dispatch uses the field number alone; a tag whose number is 0 ends the loop.
			tag = WireFormat.getTagFieldNumber(input.readTag());
			if (tag == 0) {
				break;
			}
			switch (tag) {
			case TYPE_AD_MESSAGE_ID:
				// If a scalar field number repeats, the field takes the last value seen.
				ad_message_id = input.readInt32();
				break;
			case TYPE_CONTENT_TYPE:
				content_type = input.readInt32();
				break;
			case TYPE_WIDTH:
				width = input.readInt32();
				break;
			case TYPE_HEIGHT:
				height = input.readInt32();
				break;
			case TYPE_UID:
				if (uidArray == null) {
					uidArray = new ArrayList<Integer>();
				}
				// Each field-6 entry appends one element, so entries 4, 9, 4 give uid {4, 9, 4};
				// duplicates are kept.
				uidArray.add(input.readInt32());
				break;
			case TYPE_POSITION:
				position = input.readInt32();
				break;
			case TYPE_EXPIRES:
				expires = input.readInt64();
				break;
			case TYPE_TTL:
				ttl = input.readInt32();
				break;
			case TYPE_KEYWORD:
				if (keywordArray == null) {
					keywordArray = new ArrayList<String>();
				}
				keywordArray.add(input.readString());
				break;
			case TYPE_RECEIVED:
				received = input.readInt64();
				break;
			case TYPE_TARGET_EXT_LINK:
				target_ext_link = input.readString();
				break;
			case TYPE_TARGET_UID:
				target_uid = input.readInt32();
				break;
			case TYPE_TARGET_BOOKMARK:
				target_bookmark = input.readString();
				break;
			case TYPE_FLAGS:
				flags = input.readInt32();
				break;
			case TYPE_ALT_TEXT:
				alt_text = input.readString();
				break;
			case TYPE_CONTENT:
				content = input.readBytes();
				break;
			default:
				// An unknown field number stops reading with InvalidProtocolBufferException;
				// scalar fields already read keep their new values, while any uid and keyword
				// entries collected so far are never moved into the arrays.
				throw InvalidProtocolBufferException.invalidTag(tag);
			}
		}
		// If no uid entry arrived, uid keeps its previous value, null on a fresh object, rather
		// than becoming an empty array; the same holds for keyword below.
		if (uidArray != null) {
			int size = uidArray.size();
			if (size > 0) {
				uid = new int[size];
				for (int i = 0; i < size; i++) {
					uid[i] = uidArray.get(i);
				}
				uidArray.clear();
			}
		}
		if (keywordArray != null) {
			int size = keywordArray.size();
			if (size > 0) {
				keyword = new String[size];
				// toArray fills the presized array in list order, so keywords keep the order they
				// had on the wire.
				keywordArray.toArray(keyword);
				keywordArray.clear();
			}
		}
	}

	public int getContent_type() {
		return content_type;
	}

	public void setContent_type(int content_type) {
		memorizedSize = 0;
		this.content_type = content_type;
	}

	public int getAd_message_id() {
		return ad_message_id;
	}

	public void setAd_message_id(int ad_message_id) {
		memorizedSize = 0;
		this.ad_message_id = ad_message_id;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		memorizedSize = 0;
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		memorizedSize = 0;
		this.height = height;
	}

	/**
	 * Returns the stored array reference itself, and setUid likewise keeps the caller's array
	 * reference.
	 */
	public int[] getUid() {
		return uid;
	}

	public void setUid(int[] uid) {
		memorizedSize = 0;
		this.uid = uid;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		memorizedSize = 0;
		this.position = position;
	}

	public long getExpires() {
		return expires;
	}

	public void setExpires(long expires) {
		memorizedSize = 0;
		this.expires = expires;
	}

	public int getTtl() {
		return ttl;
	}

	public void setTtl(int ttl) {
		memorizedSize = 0;
		this.ttl = ttl;
	}

	public String[] getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword[]) {
		memorizedSize = 0;
		this.keyword = keyword;
	}

	public String getTarget_ext_link() {
		return target_ext_link;
	}

	public void setTarget_ext_link(String target_ext_link) {
		memorizedSize = 0;
		this.target_ext_link = target_ext_link;
	}

	public int getTarget_uid() {
		return target_uid;
	}

	public void setTarget_uid(int target_uid) {
		memorizedSize = 0;
		this.target_uid = target_uid;
	}

	public String getTarget_bookmark() {
		return target_bookmark;
	}

	public void setTarget_bookmark(String target_bookmark) {
		memorizedSize = 0;
		this.target_bookmark = target_bookmark;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		memorizedSize = 0;
		this.flags = flags;
	}

	/**
	 * Unlike AdContent.getContent, this returns the ByteString itself rather than a byte array.
	 */
	public ByteString getContent() {
		return content;
	}

	public void setContent(ByteString content) {
		memorizedSize = 0;
		this.content = content;
	}

	public void setReceived(long received) {
		memorizedSize = 0;
		this.received = received;
	}

	public long getReceived() {
		return received;
	}

	public String getAlt_text() {
		return alt_text;
	}

	public void setAlt_text(String alt_text) {
		memorizedSize = 0;
		this.alt_text = alt_text;
	}
}
