/*
 * Decodes text compressed with a Huffman code whose table readHuffmanTable loads into a static
 * dictionary shared by every call, so the table must be read before decompress runs. Each code
 * maps to a two-byte symbol. A single code mapped to an empty string acts as an escape, and the
 * next 16 bits after it are copied as a raw two-byte literal. The decoded bytes are finally read
 * as UTF-8.
 */
package com.ralnotor.reader.utils.data.cgdb2;

import com.ralnotor.reader.utils.RALNOTORLogger;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

public class Huffman {
	private static Hashtable<Integer,String> dict; 
	
    public static String decompress(byte[] in) {
    	
		String wynik = new String();
		int o = 0, dlugosc;

		int licznik = 0, licznik2 = 0;
		boolean czytajOperatorLiteral = false;
		// The first three bytes give the decoded length in bytes, big-endian.
		dlugosc = 255 & (char) in[licznik++];
		dlugosc = dlugosc << 8;
		dlugosc += 255 & (char) in[licznik++];
		dlugosc = dlugosc << 8;
		dlugosc += 255 & (char) in[licznik++];

		try {

			// every input bit completes at most one two-byte symbol
			if (dlugosc > (long) (in.length - licznik) * 16)
				throw new IllegalArgumentException("Decompressed length exceeds input size");
			byte[] tmp = new byte[dlugosc * 3];

			byte tmpBajt;
			byte indeks = 0;

			for (licznik = licznik; licznik < in.length; licznik++) {
				tmpBajt = in[licznik];
				for (int licznikBitow = 7; licznikBitow >= 0; licznikBitow--) {
					if ((1 << licznikBitow & tmpBajt) != 0)
						o++;
					indeks++;

					if (czytajOperatorLiteral) {
						if (indeks == 16) {
							tmp[licznik2++] = (byte)((o >> 8) & 255);
                            tmp[licznik2++] = (byte)(o & 255);
                            indeks = 0;
                            o = 0;
                            czytajOperatorLiteral = false;
						} else
							o = o << 1;
					} else {
						// Keys hold the code length in the top byte and the code bits below it.
						// For the bits 1,0,1, indeks reaches 3 and o reaches 5, giving the key
						// 0x03000005.
						Object czesc = dict.get(((indeks) << 24) + o);
						if (czesc != null) {
							if (czesc.toString().length() == 0) {
								czytajOperatorLiteral = true;
								indeks = 0;
								o = 0;
							} else {
								o = 0;
								String p = czesc.toString();
								tmp[licznik2++] = (byte) (p.charAt(0));
								tmp[licznik2++] = (byte) (p.charAt(1));
								indeks = 0;
							}
						} else
							o = o << 1;
					}
				}
			}
			// The output is cut to the stated length, so symbols decoded past it are dropped. On
			// any error it is logged and the empty string is returned.
			wynik = new String(tmp, 0, dlugosc, "UTF-8");
		} catch (Exception e) {
			RALNOTORLogger.e("HUFFMAN", "Error inside huffman", e);
		}
		return wynik;
	}

	public static void readHuffmanTable(byte[] in) {
		dict = new Hashtable<Integer,String>();
		byte[] tmp = new byte[2];
		// The first two bytes are skipped and the next four give the escape key. Each later entry
		// is two symbol bytes followed by a four-byte big-endian key.
		int licznik = 2;
		
		int o = (255 & (char) in[licznik++]);
		o = o << 8;
		o += (255 & (char) in[licznik++]);
		o = o << 8;
		o += (255 & (char) in[licznik++]);
		o = o << 8;
		o += (255 & (char) in[licznik++]);
		dict.put(o, "");

		while (licznik < in.length) {
			tmp[0] = in[licznik++];
			tmp[1] = in[licznik++];
			// One char a byte, so decompress writes back the same two bytes.
			String x = new String(tmp, StandardCharsets.ISO_8859_1);
			o = (255 & (char) in[licznik++]);
			o = o << 8;
			o += (255 & (char) in[licznik++]);
			o = o << 8;
			o += (255 & (char) in[licznik++]);
			o = o << 8;
			o += (255 & (char) in[licznik++]);
			dict.put(o, x);
		}

	}
}
