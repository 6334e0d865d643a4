package com.ralnotor.reader.utils.io;

import android.content.res.Resources;

import com.ralnotor.reader.utils.NumberArrays;
import com.ralnotor.reader.utils.RALNOTORLogger;

import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

/**
 * Random access over a FileStream; _position counts the bytes consumed from the start of the file.
 */
public class RandomAccessFile {

	private String name;

	private Resources resources;

	private int _position = 0;

	private FileStream _stream = null;

	private boolean readFromBundle;

	/**
	 * Opens the named file, from the bundle or from external storage.
	 * @throws IOException
	 */
	public RandomAccessFile(String name, Resources res, boolean readBundle) throws IOException {
		this.name = name;
		this.resources = res;

		readFromBundle = readBundle;
		openStream();

	}

	/*
	 * opens context ( FileStream ) and sets initial position
	 */
	private void openStream() throws IOException {
		if (_stream == null)
			_stream = new FileStream(name, resources, readFromBundle);
		// The stream only moves forward, so repositioning rewinds to the first part and skips
		// ahead to _position.
		_stream.reset();
		_stream.skip(_position);
	}

	/*
	 * sets the offset, measured from the beginning of this file, at which the
	 * next read occurs.
	 */
	public void seek(long pos) throws IOException {
		// Forward seeks skip from the current spot; backward seeks reopen the stream from the
		// start.
		if (pos != _position)
			if (pos < _position) {
				_position = (int) pos;
				openStream();
			}
			else {
				_stream.skip(pos - _position);
				_position = (int) pos;
			}
	}

	/*
	 * Reads up to len bytes of data from this file into an array of bytes.
	 * returns number of bytes that were read or -1 if no bytes were read since
	 * the end of file was occured immediately.
	 */
	public int available(int num) throws IOException {
		// Reads and discards up to num bytes, advancing the position; returns -1 when nothing was
		// read.
		int _read;
		byte[] _buffer = new byte[num];
		_read = _stream.read(_buffer);

		if (_read > 0)
			_position += _read;
		else
			_read = -1;

		return _read;
	}

	/*
	 * Reads up to len bytes of data from this file into an array of bytes.
	 * returns byte[] which has len size or null if no bytes were read since the
	 * end of file was occured immediately.
	 */
	public byte[] read(int num) throws IOException {

		byte[] _buffer = new byte[num];

		int _read = _stream.read(_buffer);

		if (_read > 0)
			_position += _read;
		else
			_buffer = null;
		return _buffer;
	}

	/*
	 * Reads a byte of data from this file. returns -1 at the EOF
	 * (end-of-file) Throws: if an I/O error occurs.
	 */
	public int read() throws IOException {

		int _ret = _stream.read();

		if (_ret >= 0)
			_position++;
		return _ret;
	}

	public long readULong() throws IOException {
		return NumberArrays.arrayToULong(read(4));
	}

	public long readULong2() throws IOException {
		return NumberArrays.arrayToULong(read(2));
	}

	public long readULong3() throws IOException {
		return NumberArrays.arrayToULong(read(3));
	}

	public int readUByte() throws IOException {
		int _return = _stream.read();
		if (_return >= 0) {
			_position++;
		}
		return _return;
	}

	public int readUInt() throws IOException {
		return NumberArrays.arrayToInt(read(2));
	}

	private final static int BYTE_ARRAY_SIZE = 512;

	public byte[] readUntil(byte c) throws IOException {
		// Returns the bytes before delimiter c, without c. The position is then left at the
		// delimiter, so c is the next byte read.
		long oldPos = _position;
		Vector<byte[]> v = new Vector<byte[]>();
		while (true) {
			byte[] buffer = read(BYTE_ARRAY_SIZE);
			if (buffer == null) {
				throw new EOFException("No delimiter before the end of file");
			}
			for (int i = 0; i < buffer.length; i++) {
				if (buffer[i] == c) {
					byte[] ret = new byte[i + v.size() * buffer.length];
					for (int j = 0; j < v.size(); j++) {
						System.arraycopy(v.elementAt(j), 0, ret, j * buffer.length, buffer.length);
					}
					System.arraycopy(buffer, 0, ret, v.size() * buffer.length, i);
					v.removeAllElements();
					// Example: oldPos 100 and c found 500 bytes in; two chunks were read, so the
					// position is 1124, and seek(600) moves back by reopening the stream.
					seek(oldPos + ret.length);
					return ret;
				}
			}
			v.addElement(buffer);
		}
	}

	public void clear() {
		if (_stream != null) {
			try {
				_stream.close();
			}
			catch (IOException e) {
				RALNOTORLogger.e("RandAccFile", "", e);
			}
		}

		_stream = null;
	}

	public void releaseMemory() {
		_stream.releaseMemory();
	}
}
