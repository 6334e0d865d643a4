/*
 * Reads a fixed-layout database header from a file stream field by field and turns its three
 * stored timestamps into Java dates. read must be called before getCreationDate, which returns
 * null until then.
 */
package com.ralnotor.reader.utils.data.cgdb2;

import com.ralnotor.reader.utils.io.RandomAccessFile;

import java.io.IOException;
import java.util.Date;

public class Header {
    private String _name;
    private int _attributes;
    private int _version;
    private Date creationDate;
    private Date _modificationDate;
    private Date _lastBackupDate;
    private long _modificationNumber;
    private long _appInfoID;
    private long _sortInfoID;
    private String _type;
    private String _creator;
    private long _uniqueIDSeed;
    private long _recordList;
    private static final long TIME_FROM_1904 = 2082844800L;
    
    /**
     * Stored dates count seconds from 1904. Subtracting the offset gives seconds from 1970, which
     * Date takes in milliseconds, so a stored value equal to TIME_FROM_1904 yields Date(0).
     */
    private Date convertLongToDate(long _date) {
        return new Date((_date - TIME_FROM_1904) * 1000);
    }
    
    public static int getSizeInBytes() {
       return 72;
    }
    
    /**
     * Each read advances the stream, so the order of these reads must match the file layout. The
     * name keeps all 32 bytes, including any padding, decoded with the platform default charset.
     */
    public void read(RandomAccessFile _stream) throws IOException {
       byte _buffer[] = _stream.read(32);
       this._name = new String(_buffer, 0, _buffer.length);
       this._attributes = _stream.readUInt();
       this._version = _stream.readUInt();
       this.creationDate = convertLongToDate(readDateLong(_stream));
       this._modificationDate = convertLongToDate(readDateLong(_stream));
       this._lastBackupDate = convertLongToDate(readDateLong(_stream));
       this._modificationNumber = _stream.readULong();
       this._appInfoID = _stream.readULong();
       this._sortInfoID = _stream.readULong();
       this._type = new String(_stream.read(4));
       this._creator = new String(_stream.read(4));
       this._uniqueIDSeed = _stream.readULong();
       this._recordList = _stream.readULong();
    }
    
    private long readDateLong(RandomAccessFile _stream) throws IOException {
        byte tabDate[] = _stream.read(4);
        long b[] = new long[4];
        b[0] = byteToNumber(tabDate[0]);
        b[1] = byteToNumber(tabDate[1]);
        b[2] = byteToNumber(tabDate[2]);
        b[3] = byteToNumber(tabDate[3]);
        return byteToLong(b);
    }
    
    /**
     * Maps a signed byte to the range 0..255, so -1 becomes 255 and -128 becomes 128.
     */
    private long byteToNumber(byte byt) {
        if (byt >= 0) return (long) byt;
        else
        return (long) byt+256;
    }

    /**
     * Combines four unsigned bytes in big-endian order with b[0] as the highest byte, so the bytes
     * 0,0,1,0 give 256.
     */
    private long byteToLong(long[] b) {
        long wynik = 0;
        wynik = b[3];
        wynik += b[2]*256;
        wynik += b[1]*65536;
        wynik += b[0]*16777216;
        return wynik;
    }

    public Date getCreationDate() {
        return this.creationDate;
    }
    
 }
