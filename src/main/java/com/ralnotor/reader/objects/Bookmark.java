/*
 * Plain public fields with no checks; title and data stay null until they are set.
 */
package com.ralnotor.reader.objects;

/**
 * One stored bookmark: its uid, its title and the serialized JumpLink it opens.
 */
public class Bookmark {
    public int uid;
    public String title;
    public byte[] data;
}
