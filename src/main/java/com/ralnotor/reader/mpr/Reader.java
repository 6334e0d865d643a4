package com.ralnotor.reader.mpr;

/**
 * Empty subclass; all behaviour comes from com.ralnotor.reader.Reader.
 */
public class Reader extends com.ralnotor.reader.Reader {
	
}
