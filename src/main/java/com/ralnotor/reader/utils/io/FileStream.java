package com.ralnotor.reader.utils.io;

import android.content.res.Resources;

import com.ralnotor.reader.Reader;
import com.ralnotor.reader.ui.components.objects.tabs.UpdateTab;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.RALNOTORLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Presents the parts name_0, name_1, ... as one continuous stream. Each part is loaded fully into
 * memory and cached by part number.
 */
public class FileStream extends InputStream {

	private String name = "";

	private Resources _resources = null;

	private boolean readFromBundle;

	protected int partNum = 0;

	private InputStream partStream = null;

	protected int position = 0;

	// buffer size in bytes
	public static final int BUFFER_SIZE = 512;

	private int singleFileSize = -1;

	private String externalPath;

	public static final String RALNOTOR_DIRECTORY_NAME = "RALNOTOR/";

	/**
	 * Creates a stream over the numbered parts of the named file, read either
	 * from the raw resources or from the external update directory.
	 */
	public FileStream(String name, Resources res, boolean readBundle) {
		this.name = name;
		this._resources = res;
		this.readFromBundle = readBundle;
		_partStreams = new Hashtable<Integer, InputStream>();
		accessTime = new Hashtable<InputStream, Long>();
		if (!readFromBundle) {
			// Parts are looked for here only if this directory exists. Otherwise externalPath
			// stays null and no external part is ever found.
			String path = UpdateTab.getUpdatePath() + RALNOTOR_DIRECTORY_NAME + Config.getString("reader", "shortname") + "/update/";
			File fc = new File(path);
			if (fc.exists() && fc.isDirectory()) {
				externalPath = path;
			}
		}
	}

	/*
	 * returns False if a new file does not exists and leaves the value of
	 * partNum unchanged
	 */
	private boolean nextPart() {
		partNum++;
		boolean result = false;
		try {
			openPart();
			result = true;
		}
		catch (IOException e) {
			// openPart assigns partStream only after getPart succeeds, so a failed step leaves the
			// last part current and further reads keep returning -1.
			partNum--;
		}
		return result;

	}

	/*
	 * on the base of partNum opens appropriate input stream for reading. The
	 * value of partNum is used for creating the file name
	 */
	private void openPart() throws IOException {
		InputStream newStream;

		newStream = getPart(partNum);

		partStream = newStream;
	}

	// Stored all created partStreams
	private Hashtable<Integer, InputStream> _partStreams = null;
	private Hashtable<InputStream, Long> accessTime;

	private InputStream getPart(int partNumber) throws IOException {

		InputStream newStream = null;

		// get the name
		StringBuffer fileName = new StringBuffer(20);
		// For name "book" and part 2, the lookup name is "book_2".
		fileName.append(name);
		fileName.append('_');
		fileName.append(partNumber);
		try {
			// A cached part is returned at its current read position; reset() rewinds cached
			// parts.
			if (_partStreams.containsKey(partNumber)) {
				newStream = _partStreams.get(partNumber);
				if (newStream != null) {
					return newStream;
				}
			}

			if (readFromBundle) {
				int resId = _resources.getIdentifier(fileName.toString(), "raw", Reader.PACKAGE_NAME);
				if (resId > 0) {
					newStream = getAsByteArray(_resources.openRawResource(resId));
				} else if (newStream == null && partNumber == 0) {
					// a file without parts is stored under its plain name
					resId = _resources.getIdentifier(name, "raw", Reader.PACKAGE_NAME);
					if (resId > 0) {
						newStream = getAsByteArray(_resources.openRawResource(resId));
					}
				}
			} else {
				newStream = readExternalFile(fileName.toString());
			}

			if (newStream == null) {
				RALNOTORLogger.i("FS", "Unable to find " + partNumber);
				throw new IOException("File not found!");
			}

			// Taken from the first part loaded. skip() treats every part as this size when jumping
			// over whole parts.
			if (singleFileSize < 0) {
				singleFileSize = newStream.available();
			}

			_partStreams.put(partNumber, newStream);
		} finally {
			if (newStream != null) {
				accessTime.put(newStream, System.currentTimeMillis());
			}
		}

		return newStream;
	}

	private InputStream readExternalFile(String fileName) throws IOException {

		if (externalPath != null) {
			// Only the last path segment is used, with ".pdb" appended, so "a/book_2" is read from
			// externalPath + "book_2.pdb".
			String s = fileName.substring(fileName.lastIndexOf('/') + 1);

			File fc = new File(externalPath + s + ".pdb");
			if (fc.exists()) {
				int fileLen = (int) fc.length();

				FileInputStream fi = new FileInputStream(fc);

				byte[] data = new byte[fileLen];
				int pos = 0;
				while (true) {
					int len = fi.read(data, pos, fileLen - pos);
					if (len < 0) {
						break;
					}

					pos += len;

					if (pos == fileLen) {
						break;
					}
				}

				fi.close();

				return new ByteArrayInputStream(data);
			}
		}
		return null;
	}

	/* Convert input stream into byte array */
	private ByteArrayInputStream getAsByteArray(InputStream is) throws IOException {

		ByteArrayInputStream bi = null;

		if (is != null) {

			int nSize = is.available();
			// a single read may return fewer bytes, so read in a loop
			byte[] data = new byte[is.available()];
			int pos = 0;
			while (true) {
				int len = is.read(data, pos, nSize - pos);
				if (len < 0) {
					break;
				}

				pos += len;

				if (pos == nSize) {
					break;
				}
			}

			is.close();

			bi = new ByteArrayInputStream(data);
		}

		return bi;
	}

	/*
	 * Reads next byte of data from the input stream. At the end the value -1 is
	 * returned
	 */
	public int read() throws IOException {
		if (partStream == null)
			openPart();

		int ret = partStream.read();

		// At the end of a part, the byte is taken from the next part, so part boundaries are
		// invisible to callers.
		if (ret < 0)
			if (nextPart())
				ret = partStream.read();

		if (ret >= 0)
			position++;

		return ret;
	}

	/**
	 * Reads up to b.length bytes of data from this input stream into byte
	 * array.
	 */
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	/* Reads up to len bytes of data from this input stream into byte array. */
	public int read(byte[] b, int off, int len) throws IOException {
		if (b == null)
			throw new NullPointerException("Null buffer");

		if ((off < 0) || (len < 0) || ((off + len) > b.length)) {
			throw new IndexOutOfBoundsException("Length or offset wrong");
		}

		if (len == 0)
			return 0;

		if (partStream == null)
			openPart();

		int ret = 0;

		// Keeps filling across part boundaries and stops short only when no further part exists.
		while (ret < len) {
			int subRead = partStream.read(b, off + ret, len - ret);
			if ((subRead < 0) && (!nextPart()))
				break;

			if (subRead > 0)
				ret += subRead;
		}

		if (ret >= 0)
			position += ret;

		return ret;
	}

	/*
	 * Skips over and discards n bytes of data from this input stream. The skip
	 * method may, for a variety of reasons, end up skipping over some smaller
	 * number of bytes, possibly 0. This may result from any of a number of
	 * conditions; reaching end of file or end of stream before n bytes have
	 * been skipped is only one possibility.
	 */
	public long skip(long n) throws IOException {
		if (partStream == null) {
			openPart();
		}
		if (n == 0) {
			return 0;
		}
		long skipped = 0;
		while (skipped < n) {
			long want = n - skipped;
			// check available bytes
			long avail = partStream.available();
			long got = 0;
			// Skips within the current part if it holds enough bytes; otherwise counts its
			// remainder and moves on.
			if (avail >= want) {
				got = partStream.skip(want);
				if (got > 0) {
					skipped += got;
				}
			} else {
				skipped += avail;
			}

			// see if we need to go to next file
			if (got >= want) {
				break;
			}

			// With parts of 1000 bytes, 300 left in this part and want = 2500, this jumps two
			// parts ahead. It counts 300 + 1000 skipped, and the loop then skips the remaining
			// 1200.
			long singleDelta = want / singleFileSize;
			if (singleDelta == 0) {
				singleDelta = 1;
				partNum++;
			} else {
				partNum += singleDelta;
			}

			try {
				partStream = getPart(partNum);
				skipped += (singleDelta - 1) * singleFileSize;
			} catch (IOException ex) {
				break;
			}
		}
		if (skipped > 0) {
			position += skipped;
		}

		return skipped;
	}

	/*
	 * Closes this input stream and releases any system resources associated with
	 * the stream.
	 */
	public void close() throws IOException {

		// Closes every cached part, not only the current one. The cache is emptied, so getPart
		// loads parts again from their source.
		Enumeration<Integer> intEnum = _partStreams.keys();
		while (intEnum.hasMoreElements()) {
			partStream = _partStreams.get(intEnum.nextElement());
			if (partStream != null)
				partStream.close();
		}

		_partStreams.clear();
	}

	/*
	 * Marking is not supported; does nothing.
	 */
	public void mark(int readlimit) {
		// not used
	}

	/*
	 * Tests if this input stream supports the mark and reset methods.
	 */
	public boolean markSupported() {
		return false;
	}

	/*
	 * Repositions this stream to the beginning of the first part.
	 */
	public void reset() throws IOException {

		// All cached parts are ByteArrayInputStreams, whose reset returns to the start because
		// mark is never set.
		Enumeration<Integer> intEnum = _partStreams.keys();
		while (intEnum.hasMoreElements()) {
			InputStream inStr = _partStreams.get(intEnum.nextElement());
			if (inStr != null)
				inStr.reset();
		}

		partNum = 0;
		openPart();
	}

	public void releaseMemory() {
		// Dropped parts are loaded again by getPart on next access. Closing a ByteArrayInputStream
		// has no effect, so a dropped current part stays readable.
		ArrayList<Integer> toDelete = new ArrayList<Integer>();
		Enumeration<Integer> intEnum = _partStreams.keys();
		long currentTime = System.currentTimeMillis();
		while (intEnum.hasMoreElements()) {
			int key = intEnum.nextElement();
			InputStream stream = _partStreams.get(key);
			// release parts not accessed for more than 3 seconds
			if (currentTime - accessTime.get(stream) > 3000) {
				toDelete.add(key);
			}
		}

		for (int key : toDelete) {
			try {
				InputStream stream = _partStreams.get(key);
				_partStreams.remove(key);
				stream.close();
			} catch (Exception ex) {
			}
		}
	}

}
