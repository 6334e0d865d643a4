package com.ralnotor.reader.mpr;

/**
 * Empty subclass; all behaviour comes from com.ralnotor.reader.ImageProvider.
 */
public class ImageProvider extends com.ralnotor.reader.ImageProvider {

}
