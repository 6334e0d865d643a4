/*
 * Holds the VOID header fields, encodes and decodes them as tagged fixed-width protobuf fields,
 * and saves them with an install id into the params table of the owning VOIDDatabase. Built from
 * stored bytes, it decodes them. Built with no bytes, it takes the product id from Config and the
 * database versions from CGDB. dbVersionChanged and increaseSendNumber change fields and then call
 * commit(). commit() writes install_id and, once the database holds this object as its header, the
 * re-serialized header row.
 */
package com.ralnotor.proto.manager;

import com.ralnotor.proto.CodedInputStream;
import com.ralnotor.proto.CodedOutputStream;
import com.ralnotor.proto.InvalidProtocolBufferException;
import com.ralnotor.proto.WireFormat;
import com.ralnotor.proto.messages.VOIDMessage;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;

import java.io.IOException;

public class VOIDHeader implements VOIDMessage {
	private int version_type;
	private int product_id;
	private int db_major_minor;
	private int db_build;
	private long first_index;
	private int send_number;
	private int memorizedSize;
	private VOIDDatabase voidDatabase;
	/**
	 * Static, so one cached install id is shared by every header in the process, whichever
	 * database it was read from.
	 */
	private static byte[] installID;

    /**
     * Field numbers used on the wire; any other number, such as 5, makes readFrom throw.
     */
    private static final int TYPE_VERSION_TYPE = 1;
    private static final int TYPE_PRODUCT_ID = 2;
    private static final int TYPE_DB_MAJOR_MINOR = 3;
    private static final int TYPE_DB_BUILD = 4;
    private static final int TYPE_SEND_NUMBER = 6;
    private static final int TYPE_FIRST_INDEX = 11;

	/**
	 * Create void header
	 * 
	 * @param voidDatabase
	 * @param data
	 * @param type
	 */
	VOIDHeader(VOIDDatabase voidDatabase, byte[] data, int type) {
		this.voidDatabase = voidDatabase;
		version_type = type;
		// Without a CGDB instance the two database version fields stay 0.
		if (data == null || data.length == 0) { // header has not been stored yet
			product_id = Config.getInt("reader", "product_id");
			CGDB db = CGDB.getInstance();
			if (db != null) {
				db_major_minor = (db.getMajorVersion() << 16 | db.getMinorVersion());
				db_build = db.getBuildVersion();
			}
			// commit() rewrites only install_id here. The void_header row is written by
			// VOIDDatabase.insertDbInfo.
			commit();
		} else {
			// A decode failure is swallowed, keeping fields read so far and zeros for the rest.
			CodedInputStream input = CodedInputStream.newInstance(data);
			try {
				readFrom(input);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Builds a header with only version_type set and no owning database.
	 */
	public VOIDHeader(int type) {
		version_type = type;
	}

	/**
	 * The params row is read once and cached statically; if the row is missing this returns null
	 * and queries again on the next call.
	 */
	public byte[] getInstallID() {
		if (installID != null) {
			return installID;
		}
		String query = "SELECT value FROM params WHERE name='install_id'";
		installID = voidDatabase.getBlob(query);
		return installID;
	}

	/**
	 * A null value is ignored, leaving both the row and the cache unchanged.
	 */
	public void saveInstallID(byte[] value) {
		if (value != null) {
			voidDatabase.updateBlob("params", "value", "name", "install_id", value);
			installID = value;
		}
	}

	@Override
	public int getSerializedSize() {
		if (memorizedSize > 0)
			return memorizedSize;
		// Every field number is below 16, so each tag takes one byte: each fixed32 field is 1 + 4
		// bytes and the fixed64 field 1 + 8, giving 5 × 5 + 9 = 34 bytes.
		int memSize = CodedOutputStream.computeFixed32Size(1, version_type) +
					  CodedOutputStream.computeFixed32Size(2, product_id) +
					  CodedOutputStream.computeFixed32Size(3, db_major_minor) + 
					  CodedOutputStream.computeFixed32Size(4, db_build) +
					  CodedOutputStream.computeFixed32Size(6, db_build) + 
					  CodedOutputStream.computeFixed64Size(11, first_index);
		
		memorizedSize = 0;
		return memSize;
	}

	@Override
	public void writeTo(CodedOutputStream output) throws IOException {
		// Fields are written in ascending number order; readFrom accepts them in any order.
		output.writeFixed32(1, version_type);
		output.writeFixed32(2, product_id);
		output.writeFixed32(3, db_major_minor);
		output.writeFixed32(4, db_build);
		output.writeFixed32(6, send_number);
		output.writeFixed64(11, first_index);
	}

	@Override
	public void readFrom(CodedInputStream input) throws IOException {
        while (true) {
            // readTag returns 0 at end of input, which ends the loop; only the field number is
            // kept, so the wire type is never checked.
            int tag = WireFormat.getTagFieldNumber(input.readTag());
            switch (tag) {
                case 0:
                    return;
                case TYPE_VERSION_TYPE:
                    version_type = input.readFixed32();
                    break;
                case TYPE_PRODUCT_ID:
                	product_id = input.readFixed32();
                    break;
                case TYPE_DB_MAJOR_MINOR:
                	db_major_minor = input.readFixed32();
                    break;
                case TYPE_DB_BUILD:
                	db_build = input.readFixed32();
                    break;
                case TYPE_SEND_NUMBER:
                	send_number = input.readFixed32();
                    break;
                case TYPE_FIRST_INDEX:
                	first_index = input.readFixed64();
                    break;
                default:
                    throw InvalidProtocolBufferException.invalidTag(tag);
            } // switch
        } // while
    } // readFrom()

	/**
	 * Requires a CGDB instance. Returns true once per version change, and commit() stores the new
	 * versions.
	 */
	public boolean dbVersionChanged() {
		boolean result = false;
		CGDB db = CGDB.getInstance();
		// Major goes in the high 16 bits and minor in the low 16, so version 2.3 packs to
		// 0x00020003 = 131075.
		int temp = db.getMajorVersion() << 16 | db.getMinorVersion();
		if (temp != db_major_minor || db.getBuildVersion() != db_build) {
			db_major_minor = temp;
			db_build = db.getBuildVersion();
			result = true;
			commit();
		}
		return result;
	}
	
	public void commit() {
		// updateBlob inserts the install_id row if it is absent and updates it otherwise.
		if (installID != null) {
			voidDatabase.updateBlob("params", "value", "name", "install_id", installID);
		}
		// Once the database holds this header (insertDbInfo has written its row), the row is
		// rewritten too.
		if (voidDatabase != null && voidDatabase.header == this) {
			voidDatabase.updateBlob("params", "value", "name", "void_header", voidDatabase.getAsByteArray(this));
		}
	}

	public void setFirstIndexPtr(long p) {
		// first_index is part of the serialized header; the new value is saved only by a later
		// commit().
		memorizedSize = 0;
		first_index = p;
	}

	public long getFirstIndexPtr() {
		return first_index;
	}

	public int getVersionType() {
		return version_type;
	}

	/**
	 * commit() stores the new count.
	 */
	public void increaseSendNumber() {
		memorizedSize = 0;
		send_number++;
		commit();
	} // increaseSendNumber()
}
