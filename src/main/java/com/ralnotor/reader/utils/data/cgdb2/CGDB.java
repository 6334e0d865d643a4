package com.ralnotor.reader.utils.data.cgdb2;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.cds.CDS;
import com.ralnotor.reader.cds.CDSSettingsOpenHelper;
import com.ralnotor.reader.cds.IOUtil;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.NumberArrays;
import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.io.RandomAccessFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONObject;

public class CGDB {

	private static final String TAG = "CGDB";

	/**
	 * Base name for the three files; the strings file adds "_strings" and the binaries file adds
	 * "_binaries" to it.
	 */
	private String prefix;

	/**
	 * Each read from one of these files is a seek followed by a read inside a block synchronized
	 * on that file, because the read position is shared by every caller.
	 */
	private RandomAccessFile dat_pdb;
	private RandomAccessFile bin_pdb;
	private RandomAccessFile str_pdb;
	/**
	 * first_strrecord_addr and first_binrecord_addr are the byte addresses where 65000-byte
	 * payload records begin. The *_record_count fields hold the two-byte count read at byte 76 of
	 * each file. htStart and htLen locate the Huffman table, htp is the number of 65000-byte
	 * records it spans, and cprn is how many strings at the top of the string-number range are
	 * stored compressed.
	 */
	private	int first_binrecord_addr=0, bin_offset=0, slt_offset=0, binary_record_count=0, str_record_count=0, first_strrecord_addr=0,
		data_header_offset = 0, htStart=0, htp=0, cprn=0, htLen=0;

	/**
	 * Fields ending in pr hold how many packed entries fit in one record, computed as 8*REC_SIZE
	 * divided by the entry width in bits. Fields ending in p hold how many records a table spans,
	 * rounded up. Each *_record_size is the byte size of one full record of its table, rounded up
	 * to whole bytes.
	 */
	private int		blp, blpr, mxbl, brn, bin_record_size, slt_record_size,
	vatt_record_size, vett_record_size, bookmarks_record_size, vertices_record_size, vertices_offset, vap_offset, vep_offset, bop, bopr, born;
	
	/**
	 * The widths in this group come from num_to_bits applied to header counts. For example, a
	 * count of 1000 gives num_to_bits(999) = 10 bits, so indices 0..999 fit.
	 */
	private int	vtpr, slpr, vapr, vepr,
		mxsl, sub, mxsu, mxuid, srn, vrn,
		blb, vtb, slp, varn, slb, vap, vep,
		uidb, sb, vb, vab, veb, vern, min, maj;

	/**
	 * Build number, read as an unsigned 32-bit value, so it is held in a long.
	 */
	private long bld;
	/**
	 * Tag at the start of the strings table header: 2 selects the 16-byte header layout, and 6
	 * selects the 24-byte layout that adds Huffman table fields.
	 */
	private long v_t2;

	/**
	 * Bookmark names in table order; bookmarks_nums maps each name to the number stored after it
	 * in the bookmark entry, and a repeated name keeps the last number.
	 */
	private Vector<String> bookmarks = new Vector<String>();
	private Hashtable<String, Integer> bookmarks_nums = new Hashtable<String, Integer>();

	/**
	 * A type's position in this vector is the type number stored in vertex fields, and
	 * value_type_nums is the reverse map from name to number.
	 */
	private Vector<String> value_types = new Vector<String>();
	private Hashtable<String, Integer> value_type_nums = new Hashtable<String, Integer>();

	private Vector<String> vertex_types = new Vector<String>();
	private Hashtable<String, Integer> vertex_type_nums = new Hashtable<String, Integer>();
	
	/**
	 * Payload bytes per record. Every location's record index is multiplied by this size; some
	 * seeks use the literal 65000 instead.
	 */
	static final int REC_SIZE = 65000;
	/**
	 * Bytes before the record list in each file. The table header starts at recordCount*8 + 78, so
	 * 3 records put it at byte 102.
	 */
	static final int HEADER_LEN = 78;
	static final int VERTEX_SIZE = 24;
	/**
	 * Count used by the overloads without a count, so a range read is limited only by the stored
	 * successor count.
	 */
	static final int MAX_VAL = 2147483647;
	
    private Context context;
	private Resources resources;
	
    private static CGDB instance;

    /**
     * Returns -1 for an unknown name, and getFirstChildId then searches for that type number.
     */
    public int getVertexTypeNum(String vertex_tname){
        Integer num = vertex_type_nums.get(vertex_tname);
        if (num != null){
            return num.intValue();
        }else{
            return -1;
        }
    }
    /**
     * Vector.elementAt throws ArrayIndexOutOfBoundsException for a number outside the loaded list.
     */
    public String getVertexType(int vertex_type){
        return vertex_types.elementAt(vertex_type);
    }

    public int getValueTypeNum(String value_tname){
        Integer num = value_type_nums.get(value_tname);
        if (num != null){
            return num.intValue();
        }else{
            return -1;
        }
    }

	/**
	 * Passes the request on to each file that is open; a file that was never opened is skipped.
	 */
	public void releaseMemory() {
		if (dat_pdb != null)
			dat_pdb.releaseMemory();
		if (bin_pdb != null)
			bin_pdb.releaseMemory();
		if (str_pdb != null)
			str_pdb.releaseMemory();
	}

    public String getValueType(int value_type){
        return value_types.elementAt(value_type);
    }
    
    /**
     * Same as the four-argument overload, with no limit on how many successors are collected.
     */
    public void getVertices(int id,
            Vector<CGVertex> vertices,
            String vertex_type){
    	getVertices(id, vertices, vertex_type, MAX_VAL);
    }
    
	public void getSuccessors(int id,
            Vector<CGVertex> successors)
	{
		getSuccessors(id, successors, MAX_VAL);
	}

	/**
	 * The instance is published as the singleton before init runs, so getInstance returns it even
	 * when loading fails part-way.
	 */
	public CGDB(Context context){
		instance = this;

        prefix = Defines.DATABASE_NAME;
		this.context = context;
		this.resources = context.getResources();

		init();
	}
	
	/**
	 * Returns the most recently constructed database, or null if none has been constructed yet.
	 */
	public static CGDB getInstance(){
		return instance;
	}

	/**
	 * Takes the current context from Manager, clears and drops every file, zeroes every derived
	 * field, and empties the name lists before calling init again. The name lists must be emptied
	 * because the loaders only append to them.
	 */
	public void reset(){
		context = Manager.getInstance().getContext();
		this.resources = context.getResources();
		
		if (dat_pdb != null)
		{
			dat_pdb.clear();
			dat_pdb = null;
		}
		
		if (str_pdb != null)
		{
			str_pdb.clear();
			str_pdb = null;
		}
		
		if (bin_pdb != null)
		{
			bin_pdb.clear();
			bin_pdb = null;
		}
		
		first_binrecord_addr = 0;
        bin_offset = 0;
        slt_offset = 0;
        binary_record_count = 0;
        str_record_count = 0;
        first_strrecord_addr = 0;
        data_header_offset = 0;
        htStart = 0;
        htp = 0;
        cprn = 0;
        htLen = 0;
        blp = 0;
        blpr = 0;
        mxbl = 0;
        brn = 0;
        bin_record_size = 0;
        slt_record_size = 0;
        vatt_record_size = 0;
        vett_record_size = 0;
        bookmarks_record_size = 0;
        vertices_record_size = 0;
        vertices_offset = 0;
        vap_offset = 0;
        vep_offset = 0;
        bop = 0;
        bopr = 0;
        born = 0;
        vtpr = 0;
        slpr = 0;
        vapr = 0;
        vepr = 0;
        mxsl = 0;
        sub = 0;
        mxsu = 0;
        mxuid = 0;
        srn = 0;
        vrn = 0;
        blb = 0;
        vtb = 0;
        slp = 0;
        varn = 0;
        slb = 0;
        vap = 0;
        vep = 0;
        uidb = 0;
        sb = 0;
        vb = 0;
        vab = 0;
        veb = 0;
        vern = 0;
        min = 0;
        maj = 0;

		bookmarks.removeAllElements();
		bookmarks_nums.clear();
		value_types.removeAllElements();
		value_type_nums.clear();
		vertex_types.removeAllElements();
		vertex_type_nums.clear();
		
		init();
	}
	
	/**
	 * The order of steps matters: the data header sets the counts, the strings header sets the
	 * string layout, the name loaders need that layout, and the binaries file is handled last and
	 * may be absent.
	 */
	private void init(){
		int offset = 0;

        String dataPath = prefix;
        String stringPath = prefix + "_strings";
        String binaryPath = prefix + "_binaries";
		
		byte[] tab_hdr = null;
		
		// The result is passed to each file's constructor as its third argument.
		boolean readBundle = this.readFromBundle();

		// Open Data, Strings and Binaries databases and run initial tests.
		
		try
		{
			dat_pdb = new RandomAccessFile(dataPath, this.resources, readBundle); 
			synchronized (dat_pdb) { 
				
				dat_pdb.seek(0);

				readHeader(dat_pdb); 

				// Bytes 76-77 hold the record count, and the table header follows the
				// 8-byte-per-record list. With 3 records it starts at 102, and the data tables
				// begin 32 bytes later, at 134.
				dat_pdb.seek(76);
				offset = NumberArrays.arrayToUInt(dat_pdb.read(2)) * 8 + HEADER_LEN;
				data_header_offset = offset + 32;
				dat_pdb.seek(offset);
				tab_hdr = dat_pdb.read(32);  // header blob size
			}
			
		}		
		catch (Throwable e)
		{
			RALNOTORLogger.e(TAG, "Unable to find data file!", e);
		};

		// Only a data table header whose first four bytes read 4 is parsed. After the tag come:
		// major and minor at 4 and 6, build at 8, vern and varn at 12 and 14, born at 16, vrn at
		// 20, mxuid at 24 and mxsu at 28. Otherwise the strings and binaries files are never
		// opened.
		if (NumberArrays.arrayToULong(tab_hdr, 0, 4) == 4)
		{
			maj = NumberArrays.arrayToInt(tab_hdr, 4, 2);
			min = NumberArrays.arrayToInt(tab_hdr, 6, 2);
			bld = NumberArrays.arrayToUInt(tab_hdr, 8, 4);
			vern = NumberArrays.arrayToInt(tab_hdr, 12, 2);
			varn = NumberArrays.arrayToInt(tab_hdr, 14, 2);
			born = NumberArrays.arrayToInt(tab_hdr, 16, 4);
			vrn = NumberArrays.arrayToUInt(tab_hdr, 20, 4);
			mxuid = NumberArrays.arrayToInt(tab_hdr, 24, 4);
			mxsu = NumberArrays.arrayToInt(tab_hdr, 28, 4); 

			try
			{
				str_pdb = new RandomAccessFile(stringPath, this.resources, readBundle); 
				synchronized(str_pdb) {
					str_pdb.seek(76);
					offset = NumberArrays.arrayToUInt(str_pdb.read(2));
				}
			}
			catch (Throwable e)
			{
				RALNOTORLogger.e(TAG, "Unable to find strings file!", e);
			};
			// The strings file's table header sits after its own record list, found the same way
			// as for the data file.
			str_record_count = offset;
			offset = offset * 8 + HEADER_LEN;
			try {
				str_pdb.seek(offset);
				 
				tab_hdr = str_pdb.read(4);
				v_t2 = NumberArrays.arrayToUInt(tab_hdr, 0, 4);

				// slt_offset points just past the 4-byte tag and the header that follows it, where
				// the string location table begins.
				if (v_t2 == 2) {
					tab_hdr = str_pdb.read(16);
					slt_offset = offset + 20;
				}
				else if (v_t2 == 6) {
					tab_hdr = str_pdb.read(24);
					htLen = NumberArrays.arrayToInt(tab_hdr, 16, 4);
					cprn = NumberArrays.arrayToInt(tab_hdr, 20, 4);
					// Rounds up to whole records: an htLen of 70000 gives htp = 2.
					htp = (htLen + REC_SIZE - 1) / REC_SIZE;
					slt_offset = offset + 28;

				}
			}
			catch (Throwable e) {
				RALNOTORLogger.e(TAG, "String file damaged!", e);
			}

			// Both header layouts begin with major, minor, build, the string count and the maximum
			// string location, so the same offsets serve tag 2 and tag 6.
			int maj_tmp = NumberArrays.arrayToInt(tab_hdr, 0, 2);
			int min_tmp = NumberArrays.arrayToInt(tab_hdr, 2, 2);
			long bld_tmp = NumberArrays.arrayToUInt(tab_hdr, 4, 4);
			srn = NumberArrays.arrayToInt(tab_hdr, 8, 4);
			mxsl = NumberArrays.arrayToInt(tab_hdr, 12, 4);
			
			// Everything below runs only when the strings file has the same major, minor and build
			// numbers as the data file; otherwise the widths, offsets and name lists stay zero or
			// empty.
			if (maj_tmp == maj && min_tmp == min && bld_tmp == bld)
			{
				
				// For n entries indexed 0..n-1, num_to_bits(n-1) bits are enough: 5 vertex types
				// give num_to_bits(4) = 3. sub and uidb instead use the maximum value itself.
				veb = vern <= 0 ? 0 : num_to_bits(vern-1);
				vab = varn <= 0 ? 0 : num_to_bits(varn-1);
				vb = vrn <= 0 ? 0 : num_to_bits(vrn-1);
				sb = srn <= 0 ? 0 : num_to_bits(srn-1);
				sub = mxsu <= 0 ? 0 : num_to_bits(mxsu);
				uidb = num_to_bits(mxuid);
				
				// Type tables store string numbers, so their entry width is sb. For example, with
				// sb = 17, 520000/17 gives 30588 entries per record, and vep is vern divided by
				// that, rounded up.
				vepr = 8*REC_SIZE/sb;
				vep = (vern + vepr - 1)/vepr;
				vapr = 8*REC_SIZE/sb;
				vap = (varn + vapr - 1)/vapr;
				slb = num_to_bits(mxsl);
				// When every string location is 0, slb is 0; setting slpr to 1 keeps
				// getStringLocation from dividing by zero.
				if (slb > 0)
				{
					slpr = 8*REC_SIZE/slb;
					slp = (srn + slpr - 1)/slpr;
				}
				else
				{
					slpr = 1;
					slp = 0;
				}

				// A vertex entry is the sum of its field widths, with 32 bits for the value and vb
				// counted twice, once for the parent id and once for ixuid. getVertex decodes the
				// fields in the order unique id, parent, type, successors, value type, value,
				// ixuid.
				vtb = uidb + vb + veb + vab + 32 + vb + sub;
				vtpr = 8*REC_SIZE/vtb;

				// Each bookmark entry is a string number of sb bits followed by a number of vb
				// bits.
				bopr = 8*REC_SIZE/(sb + vb);
				bop = (born + bopr - 1)/bopr;

				vertices_record_size = (vtb*vtpr+7) >> 3;//vtb{number of bits for
														// particular vertex in
														// vertices} * vtpr{number
														// of vertex table
														// records in one
														// vertices table record}
														// div 8
				vett_record_size = (veb*vepr+7) >> 3;
				vatt_record_size = (vab*vapr+7) >> 3;
				slt_record_size = (slb*slpr+7) >> 3;
				bookmarks_record_size = ((sb + vb)*bopr+7) >> 3;

				// vep_offset is the byte length of the vertex-type table: all full records plus
				// the partial last one. With vern 5, vepr 30588 and sb 17, that gives 0 +
				// (85+7)>>3 = 11 bytes.
				vep_offset = ((vep-1)*vett_record_size) + ((((vern % vepr) * sb)+7) >> 3);
				vap_offset = ((vap-1)*vatt_record_size) + ((((varn % vapr) * sb)+7) >> 3);
				// The vertex table follows, in order, the vertex-type table, the value-type table
				// and the bookmark table, all measured from data_header_offset.
				vertices_offset = vap_offset + vep_offset + ((bop > 0 ? bop-1 : 0)*bookmarks_record_size) + ((((born % bopr)*(sb + vb))+7) >> 3);

				// The string location table ends here, the Huffman table of htLen bytes starts
				// here, and the string payload starts right after the Huffman table.
				first_strrecord_addr = slt_offset + ((slp-1) * slt_record_size) + (((srn % slpr) * slb + 7) >> 3);
				htStart = first_strrecord_addr;
				first_strrecord_addr += htLen;
				
				// These loaders resolve names with getString, so they need slt_offset, slpr, slb
				// and first_strrecord_addr to be set already.
				readVertexTypes(); 
				readValueTypes(); 
				readBookmarks();
				
				// The Huffman table is read only when some strings are stored compressed, and any
				// failure while reading it is ignored.
				if(cprn != 0){
					try{
						this.str_pdb.seek(htStart);
						Huffman.readHuffmanTable(this.str_pdb.read(htLen));
					}catch(Exception ex){}
				}

				try
				{
					// The binaries file is optional. If opening it throws an IOException, init
					// returns with bin_pdb unassigned, and isImageDatabaseInstalled then reports
					// false.
					bin_pdb = new RandomAccessFile(binaryPath, this.resources, readBundle); 
					synchronized (bin_pdb) {

						bin_pdb.seek(76);
						offset = NumberArrays.arrayToUInt(bin_pdb.read(2));
					}
				} 
				catch (IOException e) {
					// binary file doesn't exist
					return;
				}
				catch (Throwable e) {
					RALNOTORLogger.e(TAG, "Binary file damaged!", e);
				}

				binary_record_count = offset;
				offset = offset * 8 + HEADER_LEN;

				try {
					bin_pdb.seek(offset);
					tab_hdr = bin_pdb.read(20);
				}
				catch(Throwable e){
					e.printStackTrace();
					return;
				}
				// The binary header's first four bytes are not checked. Version fields are at
				// bytes 4-11, the binary count at 12 and the maximum location at 16.
				int bin_maj = NumberArrays.arrayToInt(tab_hdr, 4, 2);
				int bin_min = NumberArrays.arrayToInt(tab_hdr, 6, 2);
				long bin_bld = NumberArrays.arrayToUInt(tab_hdr, 8, 4);
				brn = NumberArrays.arrayToInt(tab_hdr, 12, 4);
				mxbl = NumberArrays.arrayToInt(tab_hdr, 16, 4);
				if (bin_maj == maj && bin_min == min && bin_bld == bld){
					// When mxbl is 0, blb and blpr stay 0, so getBinaryLocation returns 0 and
					// every binary starts at first_binrecord_addr.
					if (mxbl > 0)
					{
						blb = num_to_bits(mxbl);
						if(blb > 0){
							blpr = 8*REC_SIZE/blb;
							blp = (brn + blpr - 1)/blpr;
						}else{
							blpr = 1;
							blp = 0;
						}
					}

					// The location table starts right after the 20-byte binary header.
					bin_offset = offset + 20;

					bin_record_size = (blb*blpr+7) >> 3;

					// The payload starts after the last, possibly partial, location record,
					// computed the same way as first_strrecord_addr.
					if (mxbl > 0)
						first_binrecord_addr = bin_offset + (blp-1) * bin_record_size + (((brn % blpr) * blb + 7)>>3);

					else
						first_binrecord_addr = bin_offset;

				}else {
					// A version mismatch drops the binaries file, so binary reads and
					// isImageDatabaseInstalled see it as absent.
					bin_pdb = null;
				}
			}
		}
	};

	/**
	 * Returns true to read the bundled copy and false to read the downloaded update. There is no
	 * bundle when the raw resource prefix_0 is missing, and then the result is false. Otherwise
	 * the bundle's "resources.json" time, in seconds, is scaled to milliseconds and compared with
	 * the HTTP date stored in the settings table. A newer stored date selects the update. The
	 * result falls back to true when that update's data or strings file is missing.
	 */
	private boolean readFromBundle(){
		boolean res = true;

		int resourceId = resources.getIdentifier(this.prefix + "_0", "raw", Reader.PACKAGE_NAME);
		if (resourceId <= 0)
		{
			return false;
		}
		long serverTime = 0L;
		resourceId = resources.getIdentifier("if_modified_since", "raw", Reader.PACKAGE_NAME);
		if (resourceId > 0)
		{
			try
			{
				InputStream inp = resources.openRawResource(resourceId);
				// The whole resource is taken in one read of available() bytes.
				int size = inp.available();
				byte[] buffer = new byte[size];
				inp.read(buffer, 0, buffer.length);
				String json = new String(buffer);
				JSONObject obj = new JSONObject(json);
				serverTime = obj.getLong("resources.json") * 1000;
				inp.close();
			}
			catch(Exception ex)
			{
				RALNOTORLogger.d(TAG, "Problem with reading if_modified_since file from resource " + ex);
			}
		}

		CDSSettingsOpenHelper settingsDbOpenHelper = new CDSSettingsOpenHelper();
		SQLiteDatabase database = settingsDbOpenHelper.getReadableDatabase();

		Cursor cursor = null;

		database.beginTransaction();
		try
		{

			cursor = database.rawQuery("SELECT * FROM CDS_SETTINGS_TABLE", null);
			// An empty settings table returns true at once; the finally block still closes the
			// cursor and the database.
			if (cursor == null || !cursor.moveToFirst())
				return true;

			do
			{
				if (cursor.getString(0).contains("resources.json"))
				{
					String strServerTime = cursor.getString(1);

					if (strServerTime != null)
					{
						// Parses an RFC 1123 HTTP date in GMT with English day and month names.
						SimpleDateFormat dateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
						dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
						Date serverDate = dateFormat.parse(strServerTime);
						
						// A stored date strictly later than the bundle's time means the download
						// is newer than the bundle.
						if(serverDate.getTime() > serverTime)
						{
							res = false;
						}
						else
						{
							res = true;
						}
					}
					break;
				}
			}while(cursor.moveToNext());
			database.setTransactionSuccessful();
			
		}
		catch(Exception ex)
		{
			// A parse or query error leaves res unchanged; it is true unless a matching row
			// already set it to false.
			RALNOTORLogger.d(TAG, "Parser exception: " + ex); 
		}
		finally
        {
			if(cursor != null){
				try{
	            	cursor.close(); 
	            }
	            catch(Exception ex)
	            {
	            	
	            }
			}
            database.endTransaction(); 
            settingsDbOpenHelper.close();  
        }
		
        // Fall back to the bundle when the downloaded update files are missing
        if (!res)
        {
        	String updateDirectory = IOUtil.getDirPath(CDS.UPDATE_DIR);
        	String updateDataPath = updateDirectory + this.prefix + "_0.pdb";
        	String updateStringsPath = updateDirectory + this.prefix + "_strings_0.pdb";
        	try
			{
        		File dataFile = new File(updateDataPath);
        		File stringFile = new File(updateStringsPath);
        		
        		if (!dataFile.exists() || !stringFile.exists())
        		{
        			res = true;
        		}
			}
			catch(Exception ex)
			{
				RALNOTORLogger.d(TAG, "readFromBundle " + ex); 
			}
        }
		return res;
	}

	    
		// extract integer sc1..sc2 from table
	    int getNumber(byte[] tab, int sc1, int sc2)
	    {
	        return getNumber(tab, 0, sc1, sc2);
	    }

	    /**
	     * offset moves the byte base. Bytes are read from last to first. With tab = {0xB3, 0x40},
	     * sc1 = 3 and sc2 = 10: first_mask is 31 and last_shift is 6. Byte 1 gives 64>>6 = 1. Byte
	     * 0 gives (0xB3&31)<<2 = 76. The result is 77, which is binary 1001101.
	     */
	    int getNumber(byte[] tab, int offset, int sc1, int sc2)
	    {
	        int	seeker_index, first_index, last_index, first_mask,
	            last_shift, shift=0, result=0, byt;

	        if (sc2 <= sc1){
	        	return result;
	        }
	            
	        // extract items from tableblob to fit a number
	        // bytes are put to result starting from the least significant, endian is reversed
	        
	        last_shift = 7-( (sc2-1)&7 );
	        
	        first_mask = 255 >> (sc1&7);

	        first_index = sc1 >> 3;
	        last_index = (sc2-1) >> 3;
	        
	        for (seeker_index = last_index; seeker_index >= first_index; seeker_index--) {
	            byt = NumberArrays.fromByte(tab[offset+seeker_index]);
	            if (seeker_index == first_index)
	                byt &= first_mask;
	            if (seeker_index == last_index)
	                byt >>= last_shift;
	            result |= byt<<shift;
	            if (seeker_index == last_index)
	                shift = 8 - last_shift;
	            else
	                shift += 8;
	        }
	        return result;
	    };

		/**
		 * Decodes vertex id into the given object and returns false, leaving the object untouched,
		 * when id is not below vrn.
		 */
		public boolean getVertex(CGVertex vertex,
									int id)
		{
			boolean result = false;

			if (id < vrn) {
				
				int record = id / vtpr;
				// For example, with vtb = 100 and vtpr = 5200, id 7 is in record 0 and starts at
				// bit 700. That is byte 87, shift 4, and 13 bytes are read.
				int start_bit = (id  % vtpr)*vtb; // vertex data starting bit in the record
					
				int start_shift = start_bit&7;
				int start_byte = (start_bit >> 3);

				int vertex_bytes = (start_shift + vtb + 7) >> 3; // vertex data
																 // length in
																 // bytes
				byte[] tab = null;

				try {
					synchronized(dat_pdb) {
						dat_pdb.seek(data_header_offset + vertices_offset + vertices_record_size*record + start_byte); 

						tab = dat_pdb.read(vertex_bytes);
						
					}
				}
				catch (Throwable e) {
					e.printStackTrace();
				}

				int start = start_shift;

				vertex.id = id;
				vertex.unique_id = getNumber(tab, start, start+uidb);
				start += uidb;
				vertex.parent_id = getNumber(tab, start, start+vb);
				start += vb;
				vertex.vertex_type = getNumber(tab, start, start+veb);
				start += veb;
				vertex.successors_left = getNumber(tab, start, start+sub);
				start += sub;
				vertex.value_type = getNumber(tab, start, start+vab);
				start += vab;
				vertex.value = getNumber(tab, start, start+32);
				start += 32;
				vertex.ixuid = getNumber(tab, start, start+vb);
				start += vb;
				vertex.database = this;
					
				// stringValue is cleared so that the reused object does not keep a string from an
				// earlier vertex.
				vertex.stringValue = null;
					
				result = true;

			}
			return result;
		}

		/**
		 * A location packs the record index in the high 16 bits and the offset inside that
		 * 65000-byte record in the low 16 bits.
		 */
		private int LOWORD(int i) {
			return 0xFFFF & i;
		}

		private int HIWORD(int i) {
			return i >> 16;
		}


		/**
		 * A length is the distance to the next binary's location. For example, locations (2,
		 * 64000) and (3, 1000) give 65000 + 1000 - 64000 = 2000. The last binary instead counts
		 * the bytes from its record's start to the end of the file, in 512-byte reads, and
		 * subtracts its offset. Numbers at or beyond brn give 0.
		 */
		public int getBinaryLen(int binary_num) {
			int result = 0;
			
			int bl1 = getBinaryLocation(binary_num);
		
			if (binary_num < brn) {
				if (binary_num < brn - 1) {
					int bl2 = getBinaryLocation(binary_num + 1);
					// split into low length order and high length order
					result = (HIWORD(bl2) - HIWORD(bl1)) * REC_SIZE
						+ LOWORD(bl2) - LOWORD(bl1);
				} else { // last binary
					int last_record = binary_record_count - 1 - blp - 1;
					int first_record = HIWORD(bl1);
					int num_records = last_record - first_record;

					
					int last_rec_size = 0;
						try
						{
							synchronized (bin_pdb) 
							{
								bin_pdb.seek(first_binrecord_addr + 65000 * last_record);
								byte[] data;
								
								while ((data = bin_pdb.read(512))!=null) 
								{
									last_rec_size+=data.length;
								}
							}
						} catch (IOException e)
						{
							e.printStackTrace();
						}

					int first_rec_offset = LOWORD(bl1);

					result = REC_SIZE * num_records + last_rec_size - first_rec_offset;
				}
			}

			return result;
		}

	    private int stringLocation;
		/**
		 * Uses the same location-difference rule as getBinaryLen. For the last string, it counts
		 * the bytes left in the file using available(512) until that returns -1.
		 */
		private int getPhysicalStringLen(int string_num) {
			int result = 0;
				
			// Physical string length

			int sl1 = getStringLocation(string_num); 
			// getString(int, int) and getTable(int, int) read this cached location instead of
			// looking it up again. They must be called right after getPhysicalStringLen for the
			// same string number, under the lock that getString(int) and getTable(int) hold.
			stringLocation = sl1;
			// split into low length order and high length order
			if (string_num < srn)
				if (string_num < srn - 1) {
					int sl2 = getStringLocation(string_num + 1);
					result = (HIWORD(sl2) - HIWORD(sl1)) * REC_SIZE + LOWORD(sl2) - LOWORD(sl1);
								
				} else { // last string
					// Skips the slp location records, the htp Huffman records and one more record
					// in the record count to find the record index where the last string lies.
					int last_record = str_record_count - 1 - slp - htp - 1;
					int first_record = HIWORD(sl1);
					int num_records = last_record - first_record;

					int last_rec_size = 0;
						try
						{
							synchronized (str_pdb) 
							{
								str_pdb.seek(first_strrecord_addr + 65000 * last_record);
								while (true) 
								{
									int read = str_pdb.available(512);
									if (read==-1)
										break;
									else
										last_rec_size+=read;
								}
							}
						} catch (IOException e)
						{
							e.printStackTrace();
						}

					int first_rec_offset = LOWORD(sl1);

					result = REC_SIZE * num_records + last_rec_size - first_rec_offset;
				}
			return result;
		}

		/**
		 * Reads the blb-bit location of a binary from the packed location table; returns 0 for
		 * every binary when blpr is 0.
		 */
		private int getBinaryLocation(int binary_num) 
		{  // Binary Location
			if(blpr == 0){
				return 0;
			}
			
			int record = binary_num / blpr;

			int start_bit = (binary_num % blpr) * blb; // binary location data starting
											 // bit in the location table
			int start_shift = start_bit%8;
			int start_byte = (start_bit / 8);

			int sl_bytes = (start_shift + blb + 7) >> 3; // binary location data
													 // length in bytes

			byte[] tab = null;
			try {
				synchronized(bin_pdb) {
					bin_pdb.seek(bin_offset + bin_record_size * record + start_byte);
										
					tab = bin_pdb.read(sl_bytes);
				}
			}
			catch (Throwable e) {
				e.printStackTrace();
			}

			return getNumber(tab, start_shift, start_shift + blb);
		};

		/**
		 * Reads the slb-bit location of a string from the location table, using the same bit
		 * arithmetic as getVertex.
		 */
		private int getStringLocation(int string_num) {  
				// String Location
			int record = string_num / slpr;

			int start_bit = (string_num % slpr) * slb; // string length data
											 // starting bit in strlen table
			int start_shift = start_bit%8;
			int start_byte = (start_bit / 8);

			int sl_bytes = (start_shift + slb + 7) >> 3; // string length data
													 // length in bytes

			byte[] tab = null;
			try {
				synchronized(str_pdb) {
					str_pdb.seek(slt_offset + slt_record_size * record + start_byte);
					tab = str_pdb.read(sl_bytes);
				}
			}
			catch (Throwable e) {
				e.printStackTrace();
			}

			return getNumber(tab, start_shift, start_shift + slb);

		};


		/**
		 * start_offset is counted from the binary's own first byte; the range is checked by
		 * getBinaryPart, not here.
		 */
		private byte[] getBinary(int binary_num,
				int start_offset,
				int length)
		{

			byte[] result = null;
			
			
			if(binary_num < brn){
				int sl1 = getBinaryLocation(binary_num);
				int first_record = HIWORD(sl1);
				int first_offset = LOWORD(sl1);

				try {
					synchronized (bin_pdb) {
						bin_pdb.seek(first_binrecord_addr + 65000 * first_record + first_offset + start_offset);
						result = bin_pdb.read(length);
					}
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			}

			return result;
		}



		private byte[] getBinary(int binary_num, int binary_len){
			// Binary get

			byte[] result = null;
			
			if(binary_num < brn){
			
				int sl1 = 0;
				
				// With a single binary, its location is taken as 0, so it starts at
				// first_binrecord_addr.
				if(brn > 1)
					sl1 = getBinaryLocation(binary_num);
				
				int first_record = HIWORD(sl1);
				int first_offset = LOWORD(sl1);
				
				try {
					
					synchronized (bin_pdb) {
						bin_pdb.seek(first_binrecord_addr + 65000 * first_record + first_offset);
						result = bin_pdb.read(binary_len);
					}
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			}

			return result;
		}

		/**
		 * Strings numbered srn - cprn and up are Huffman-decoded, and all others are read as
		 * UTF-8. With srn 1000 and cprn 200, strings 800..999 are decoded.
		 */
		private String getString(int string_num, int string_len) {

			String result = null;

			if(string_num < srn){
				int sl1 = this.stringLocation;
				
				int first_record = HIWORD(sl1);
				int first_offset = LOWORD(sl1);
				
				try {
					
					synchronized (str_pdb) {
						str_pdb.seek(first_strrecord_addr + 65000 * first_record + first_offset);
						byte[] tab = str_pdb.read(string_len);
						result = string_num >= srn - cprn ? Huffman.decompress(tab) : new String(tab, "UTF-8");
					}
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			}

			return result;

		}

		/**
		 * Returns bytes start..end-1, or null when end is beyond the binary's length or the binary
		 * is empty.
		 */
		public byte[] getBinaryPart(int binary_num,
				int start, int end)
		{
			byte[] result = null;
			
			if(binary_num < brn){
				int bin_len = getBinaryLen(binary_num);
				
				if (end > bin_len){
					return result;
				}
				
				if (bin_len > 0){
					result = getBinary(binary_num,
							start,
							end - start);
				}
			}
			return result;
		}

		public byte[] getBinary(int binary_num)
		{
			byte[] result = null;
			
			if (binary_num < brn){		
				int bin_len = getBinaryLen(binary_num);
					
				if (bin_len > 0){
					result = getBinary(binary_num, bin_len);
				}
			}
			return result;
		}

		/**
		 * Returns null for a number outside the table or for a string of zero length.
		 */
		public synchronized String getString(int string_num)
		{
			
			if (string_num < srn){			

				int str_len = getPhysicalStringLen(string_num);

				if (str_len > 0){
					return getString(string_num, str_len);
				}
			}
			return null;
		}

		/**
		 * Returns a string's stored bytes without UTF-8 or Huffman decoding, with the same null
		 * cases as getString.
		 */
		public synchronized byte[] getTable(int string_num)
		{
			if (string_num < srn){			

				int str_len = getPhysicalStringLen(string_num);

				if (str_len > 0){
					return getTable(string_num, str_len);
				}
			}
			return null;
		}

		private byte[] getTable(int string_num, int string_len)
		{
			if(string_num < srn){
				int sl1 = this.stringLocation;

				int first_record = HIWORD(sl1);
				int first_offset = LOWORD(sl1);

				try {
					synchronized (str_pdb) {
						
						str_pdb.seek(first_strrecord_addr + 65000 * first_record + first_offset);
						byte[] tab = str_pdb.read(string_len);
						
						return tab;
					}
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			}
			return null;
		}

		/**
		 * The whole vertex-type table is read in one go. Each sb-bit entry is a string number,
		 * resolved with getString, and its position becomes the type number.
		 */
		private void readVertexTypes() 
		{
			int str, ublobs;
		 
			int last_record_size = (((vern % vepr) * sb) + 7) >> 3; // size of the
																// last record of
																// the
																// vertex_types
																// table
													
			byte[] tab = null;
			try {

				synchronized (dat_pdb) {
				
					dat_pdb.seek(data_header_offset); 
				
					tab = dat_pdb.read((vep-1)*vett_record_size + last_record_size); 

				}
			}
			catch (Throwable e) {
				e.printStackTrace();
			}

			int ublobs_left = vern;
			int ptr = 0, i = 0; 
			for (int rec = 1; rec<vep+1; rec++) { 

				ublobs = (ublobs_left < vepr) ? ublobs_left : vern; 
				ublobs_left = ublobs_left - ublobs;
						
				for (int ublob = 0; ublob<ublobs; ublob++) { 
					str = getNumber(tab, ptr, sb*ublob, (ublob+1)*sb);

					String tmp = getString(str);
					this.vertex_types.addElement(tmp);
					this.vertex_type_nums.put(tmp, i);
					i++;
				}
				ptr+=REC_SIZE;
			}
				
			this.vertex_types.trimToSize();
		}

		/**
		 * The value-type table starts at vep_offset, right after the vertex-type table, and is
		 * decoded the same way.
		 */
		private void readValueTypes() {

			int str, ublobs;

			int last_record_size = (((varn % vapr) * sb) + 7) >> 3; // size of the
																// last record of
																// the
																// value_types
																// table
		
			byte[] tab = null;
			try {
				synchronized (dat_pdb) {
					
					dat_pdb.seek(data_header_offset + vep_offset); 
					tab = dat_pdb.read((vap-1)*vatt_record_size + last_record_size); 
				}
			}
			catch (Throwable e) {
				e.printStackTrace();
			}

			int ublobs_left = varn;
			int ptr = 0, i = 0; 
			for (int rec = vep+1; rec<vep+1+vap; rec++) { 

				ublobs = (ublobs_left < vapr) ? ublobs_left : varn; 
				ublobs_left = ublobs_left - ublobs;
						
				for (int ublob = 0; ublob<ublobs; ublob++) { 
					str = getNumber(tab, ptr, sb*ublob, (ublob+1)*sb);
						
					String tmp = getString(str);
					this.value_types.addElement(tmp);
					this.value_type_nums.put(tmp, i);
		        	i++;
				}
				ptr+=REC_SIZE;
			}
				
			this.value_types.trimToSize();
		}

		/**
		 * Each entry is an sb-bit string number followed by a vb-bit number. When bop is 0, the
		 * bookmark table is empty and both collections stay empty.
		 */
		private void readBookmarks() {
				
			int id, str, ublobs;

			int last_record_size = (((born % bopr) * (sb + vb)) + 7) >> 3; // size
																			// of
																			// the
																			// last
																			// bookmarks
																			// record

			if(bop != 0){ // BOP marks number of bookmarks records
		
				byte[] tab = null;
					try {
						synchronized (dat_pdb) {
							// The bookmark table follows both type tables.
							dat_pdb.seek(data_header_offset + vep_offset + vap_offset); 
							int size = bookmarks_record_size * (bop - 1);

							tab = dat_pdb.read(size + last_record_size); 
						}
					}
					catch (Throwable e) {
						e.printStackTrace();
					}

				int blobs_left = born;
				int ptr = 0; 
				for (int rec = vep+1 + vap; rec<vep + vap + 1 + bop; rec++) { 

					ublobs = (blobs_left < bopr) ? blobs_left : born; 
					blobs_left -= ublobs;
						
					for (int blob = 0; blob<ublobs; blob++) { 
						str = getNumber(tab, ptr, (sb + vb)*blob, (sb + vb)*blob+sb);
						id = getNumber(tab, ptr, (sb + vb)*blob+sb, (blob+1)*(sb + vb));
							
						String tmp = getString(str);
						this.bookmarks.addElement(tmp);
						this.bookmarks_nums.put(tmp, id);
					}
					ptr += REC_SIZE;
				}

				this.bookmarks.trimToSize();
			}
		}
		
		public int getVertexCount(){
			return vrn;
		}
		
		/**
		 * Returns -1 when no bookmark has this name.
		 */
		public int getBookmark(String str){
			int bookmark_id = -1;
			if(this.bookmarks_nums.containsKey(str)){
				bookmark_id = this.bookmarks_nums.get(str);
			}
			return bookmark_id;
		}
		
		public boolean containsBookmark(String str){
		
			return this.bookmarks_nums.containsKey(str);
				
		}

	    /**
	     * Finds the first child of id with the named type, adds it, then adds up to count-1 of the
	     * vertices that follow it. A result of 0 from getFirstChildId means no child was found,
	     * because the search never returns an id at or below id.
	     */
	    public void getVertices(int id,
	                             Vector<CGVertex> vertices,
	                             String vertex_type,
	                             int count)
	    {
	    	CGVertex vertex = new CGVertex();
	        int child_id = getFirstChildId(id, getVertexTypeNum(vertex_type));
	        if (child_id > 0){
	            CGVertex first_child = new CGVertex(this, child_id);
	            vertices.addElement(first_child);
	            getSuccessors(first_child.id, vertices, count - 1);
	        }
	    }	    

	    public void getVertices(int id,
	            ArrayList<CGVertex> vertices,
	            String vertex_type,
	            int count)
	    {
	    	CGVertex vertex = new CGVertex();
	    	int child_id = getFirstChildId(id, getVertexTypeNum(vertex_type));
	    	if (child_id > 0){
	    		CGVertex first_child = new CGVertex(this, child_id);
	    		vertices.add(first_child);
	    		getSuccessors(first_child.id, vertices, count - 1);
	    	}
	    }	    

	    /**
	     * Reads the vertices that directly follow id, up to its successors_left. If count exceeds
	     * successors_left+1, the range is capped at successors_left vertices; otherwise count
	     * vertices are read. For example, id 10 with successors_left 4 gives 11..14 without a
	     * limit, and gives 11..12 with count 2.
	     */
	    public void getSuccessors(int id,
	    							 ArrayList<CGVertex> successors,
	    							 int count)
	    {
	        CGVertex vertex = new CGVertex(); 
	        
	        if (getVertex(vertex, id) && vertex.successors_left > 0)
	        {
	       
	            int current_id;	
				int first_vertex = id + 1;
				int last_vertex;
				if(count > vertex.successors_left+1)
					last_vertex = vertex.successors_left + first_vertex - 1;
				else
					last_vertex = first_vertex + count - 1;

				int first_record = (first_vertex / vtpr);
				int first_start_bit = (first_vertex % vtpr)*vtb; // vertex data starting bit in the record
				int first_start_byte = first_start_bit >> 3;
						
				int last_record = (last_vertex / vtpr);
				int last_start_bit = (last_vertex % vtpr)*vtb; // vertex data starting bit in the record
				int last_start_shift = last_start_bit&7;
				int last_start_byte = (last_start_bit >> 3);
				int last_vertex_bytes = (last_start_shift + vtb + 7) >> 3; // vertex
														// data length in
														// bytes
				int blob_size;
				
				// The span runs from the first vertex's byte to the end of the last vertex,
				// crossing whole records when the range spans several of them.
				if (first_record != last_record)
					blob_size = ((last_record - first_record-1) * REC_SIZE + REC_SIZE - first_start_byte + last_start_byte + last_vertex_bytes);
				else
					blob_size = last_start_byte + last_vertex_bytes - first_start_byte;
				


				// blob_size is padded by 10 and one less is read, so 9 spare bytes follow the
				// computed span.
				blob_size	+=10;
				
				
				byte[] tab = null;
				try {
					synchronized (dat_pdb) {
						dat_pdb.seek(data_header_offset + vertices_offset + vertices_record_size * first_record + first_start_byte);

						tab = dat_pdb.read(blob_size-1); 
					}
				}
				catch (Throwable e) {
					e.printStackTrace();
				}

				for (current_id = first_vertex; current_id<=last_vertex; current_id++)
	            {
					// Each vertex's byte position is rebased onto the single blob read, so no
					// further reads are needed inside the loop.
					int record = (current_id / vtpr) - first_record;
					int start_bit = (current_id % vtpr)*vtb; // vertex data starting bit in the record
					int start_shift = start_bit&7;
					int start_byte = (start_bit >> 3);
					CGVertex vertex2 = new CGVertex();
					if (record == 0)
						start_byte = start_byte - first_start_byte;
					else start_byte = vertices_record_size * record + start_byte - first_start_byte;

					

					vertex2.database = this;
					vertex2.id = current_id;

					int start = start_shift;

					vertex2.unique_id = getNumber(tab, start_byte, start, start+uidb);
					start += uidb;
					vertex2.parent_id = getNumber(tab, start_byte, start, start+vb);
					start += vb;
					vertex2.vertex_type = getNumber(tab, start_byte, start, start+veb);
					start += veb;
					vertex2.successors_left = getNumber(tab, start_byte, start, start+sub);
					start += sub;
					vertex2.value_type = getNumber(tab, start_byte, start, start+vab);
					start += vab;
					vertex2.value = getNumber(tab, start_byte, start, start+32);
					start += 32;
					vertex2.ixuid = getNumber(tab, start_byte, start, start+vb);

					successors.add(vertex2);
						
				};

	        }
	    };
	    /**
	     * Same as the ArrayList overload, but it fills a Vector.
	     */
	    public void getSuccessors(int id,
	                             Vector<CGVertex> successors,
	                             int count)
	    {
	        CGVertex vertex = new CGVertex(); 
	        
	        if (getVertex(vertex, id) && vertex.successors_left > 0)
	        {
	       
	            int current_id;	
				int first_vertex = id + 1;
				int last_vertex;
				if(count > vertex.successors_left+1)
					last_vertex = vertex.successors_left + first_vertex - 1;
				else
					last_vertex = first_vertex + count - 1;

				int first_record = (first_vertex / vtpr);
				int first_start_bit = (first_vertex % vtpr)*vtb; // vertex data starting bit in the record
				int first_start_byte = first_start_bit >> 3;
						
				int last_record = (last_vertex / vtpr);
				int last_start_bit = (last_vertex % vtpr)*vtb; // vertex data starting bit in the record
				int last_start_shift = last_start_bit&7;
				int last_start_byte = (last_start_bit >> 3);
				int last_vertex_bytes = (last_start_shift + vtb + 7) >> 3; // vertex
														// data length in
														// bytes
				int blob_size;
				
				if (first_record != last_record)
					blob_size = ((last_record - first_record-1) * REC_SIZE + REC_SIZE - first_start_byte + last_start_byte + last_vertex_bytes);
				else
					blob_size = last_start_byte + last_vertex_bytes - first_start_byte;
				


				blob_size	+=10;
				
				
				byte[] tab = null;
				try {
					synchronized (dat_pdb) {
						dat_pdb.seek(data_header_offset + vertices_offset + vertices_record_size * first_record + first_start_byte);

						
						tab = dat_pdb.read(blob_size-1); 
					}
				}
				catch (Throwable e) {
					e.printStackTrace();
				}

				for (current_id = first_vertex; current_id<=last_vertex; current_id++)
	            {
					int record = (current_id / vtpr) - first_record;
					int start_bit = (current_id % vtpr)*vtb; // vertex data starting bit in the record
					int start_shift = start_bit&7;
					int start_byte = (start_bit >> 3);
					CGVertex vertex2 = new CGVertex();
					if (record == 0)
						start_byte = start_byte - first_start_byte;
					else start_byte = vertices_record_size * record + start_byte - first_start_byte;

					

					vertex2.database = this;
					vertex2.id = current_id;

					int start = start_shift;

					vertex2.unique_id = getNumber(tab, start_byte, start, start+uidb);
					start += uidb;
					vertex2.parent_id = getNumber(tab, start_byte, start, start+vb);
					start += vb;
					vertex2.vertex_type = getNumber(tab, start_byte, start, start+veb);
					start += veb;
					vertex2.successors_left = getNumber(tab, start_byte, start, start+sub);
					start += sub;
					vertex2.value_type = getNumber(tab, start_byte, start, start+vab);
					start += vab;
					vertex2.value = getNumber(tab, start_byte, start, start+32);
					start += 32;
					vertex2.ixuid = getNumber(tab, start_byte, start, start+vb);

					successors.addElement(vertex2);
						
				};

	        }
	    };
	    
	    /**
	     * Counts the bits needed to hold num: 0 gives 0, 4 gives 3, 255 gives 8 and 256 gives 9.
	     */
	    private int num_to_bits(int num)
	    {
	        int result = 0;
	        while (num > 0){
	            result++;
	            num >>= 1;
	        }
	        return result;
	    };

	    /**
	     * Binary-searches ids id+1..vrn-1 for the earliest vertex whose parent is id and whose
	     * type is vertex_type. Returns 0 when there is none. The search relies on vertices
	     * following their parent in id order, with a subtree of successors_left vertices after
	     * each vertex.
	     */
	    public int getFirstChildId(int id,
	                                int vertex_type)
	    {
	    	int result = 0;
	        int first = id + 1;
	        int last = getVertexCount() - 1;
	        int mid;
	        CGVertex tmp = new CGVertex();

	        while (first < last) {
	            mid = first + (last - first)/2;
	            getVertex(tmp, mid);
	            if (tmp.parent_id < id){
	                // Jumps past mid and its whole subtree, which takes successors_left vertices
	                // after it.
	                first = tmp.successors_left + mid + 1;
	            }else if (tmp.parent_id > id) {
	            	if(mid > 0){
	            		last = mid - 1;
	            	}else{
	            		break;
	            	}
	            } else { // tmp.parent_id == id
	                if (tmp.vertex_type < vertex_type)
	                    first = tmp.successors_left + mid + 1;
	                else if (tmp.vertex_type <= vertex_type)
	                    last = mid;
	                else{
	                	if(mid > 0){
	                		last = mid - 1;
	                	}else{
	                		break;
	                	}
	                }
	            }
	        }

	        // The loop only narrows the range, so the vertex left at last is checked for both
	        // parent and type before it is returned.
	        getVertex(tmp, last);
	        if ((tmp.parent_id == id) && (tmp.vertex_type == vertex_type))
	            result = tmp.id;

	        return result;
	    }
	    
		private Header header;

		/**
		 * Wraps id in a new CGVertex bound to this database.
		 */
		public CGVertex getVertex(int id){
			return new CGVertex(this,id);
		}
		
		/**
		 * Parses the file header from byte 0 into a new Header, replacing any earlier one.
		 */
		private void readHeader(RandomAccessFile _stream) throws IOException{
			header = new Header();
			_stream.seek(0);
			header.read(_stream);
		}

		public Header getHeader() { 
			return header;
		}
		
		/**
		 * Binary-searches over positions 0..vrn-1. At each position, the ixuid stored at that
		 * vertex is treated as the id of a vertex whose unique_id rises with position, so each
		 * probe builds two CGVertex objects. After the search, mid and then mid+1 are checked for
		 * an exact match. When neither matches, uid itself is returned as the id.
		 */
		public int convertUidToId(int uid) {
			int id;
			int first = 0;
			int last = this.getVertexCount() - 1;
			int mid = 0;
			while (first <= last) {
				mid = (first + last) / 2;
				CGVertex tmp = this.getVertex(mid);
				tmp = this.getVertex(tmp.ixuid);
				if (tmp.unique_id < uid)
					first = mid + 1;
				else if (tmp.unique_id > uid) {
					if(mid > 0){
						last = mid - 1;
					}else{
						break;
					}
				}else{
					break;
				}
			}
			boolean exactHitFound = false;
			CGVertex tmp = this.getVertex(mid);
			tmp = this.getVertex(tmp.ixuid);
			if (tmp.unique_id != uid) {
				if (mid < getVertexCount() - 1 ) {
					mid++;
					tmp = this.getVertex(this.getVertex(mid).ixuid);
					if(tmp.unique_id == uid){
						exactHitFound = true;
					}
				}
			} else {
				exactHitFound = true;
			}
			id = exactHitFound ? tmp.id : uid;
			return id;
		}

		/**
		 * True only when the binaries file opened and its version numbers matched the data file.
		 */
		public boolean isImageDatabaseInstalled() {
			return this.bin_pdb != null;
		}
		
		public int getMajorVersion()
		{
			return maj;
		}
		
		public int getMinorVersion()
		{
			return min;
		}
		
		/**
		 * The unsigned build number is cast to int, so values above MAX_VAL come back negative.
		 */
		public int getBuildVersion()
		{
			return (int)bld;
		}
}
