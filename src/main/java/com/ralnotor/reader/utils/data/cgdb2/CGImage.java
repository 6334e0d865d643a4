package com.ralnotor.reader.utils.data.cgdb2;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CGImage {
    
    /** PNG bitmap type */
    public static final int PNG = 3;
    /** JPEG bitmap type */
    public static final int JPEG = 2;
    /** GIF bitmap type */
    public static final int GIF = 1;

    /**
     * Byte range of this image inside binary record id. The end is the next image's start, or the
     * record length for the last image, as set by CGImages.
     */
    private int startingOffset;
    private int endingOffset;
    
    private int colorDepth;


    private int width;

    private int height;
    
    private int type;
    /*
     * INTERNAL
     */
    private int id;

    private CGDB database;

    /**
     * Returns the number of colors the image uses
     * @return number of colors
     */
    public int getColorDepth() {
        return colorDepth;
    }

    /**
     * Returns image's height in px
     * @return image's height in px
     */
    public int getHeight() {
        return height;
    }

    /**
     * Returns image's width in px
     * @return image's width in px
     */
    public int getWidth() {
        return width;
    }
    
    /**
     * id names the binary record holding the whole image table, shared by every image listed in
     * it.
     */
    protected CGImage(CGDB db, int _id) {
        this.database = db;
        this.id = _id;
    }
    
    protected void setColorDepth(int i) {
        this.colorDepth = i;
    }

    protected void setHeight(int i) {
        this.height = i;
    }

    protected void setWidth(int i) {
        this.width = i;
    }
    
    protected void setType(int type) {
        this.type = type;
    }

    /**
     * Returns image type
     * @return CGImage.PNG, CGImage.GIF or CGImage.JPEG
     */
    protected int getType() {
        return type;
    }

    protected void setEndingOffset(int i) {
        this.endingOffset = i;
    }

    protected void setStartingOffset(int i) {
        this.startingOffset = i;
    }
    
    /**
     * Converts bitmap into a byte array input stream.
     * It can be used to save the bitmap data to a file, or 
     * to import it as internal resource. 
     *  
     * @return InputStream which allows to raw read bitmap data 
     */
    public InputStream toBitmapStream() throws IOException {
        // Each call reads the bytes from the database again; nothing is cached. Missing data
        // yields null rather than an exception.
        byte[] data = database.getBinaryPart(this.id, this.startingOffset, this.endingOffset);
        if (data==null) return null; 
        else return new ByteArrayInputStream(data);
    }
    
    /**
     * Converts the image data into a bitmap.
     *  
     * @return decoded bitmap, or null when the data is missing or cannot be decoded
     */
    public Bitmap toBitmap() {
        byte[] data = database.getBinaryPart(this.id, this.startingOffset, this.endingOffset);
        if (data == null) return null;
        // Any failure while decoding is logged and turned into null, so a null result does not
        // tell a missing image from a broken one.
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            BitmapDrawable bmd = new BitmapDrawable(bytes);
            return bmd.getBitmap();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Converts bitmap into a drawable
     * 
     * @return Drawable represeting this image
     */
    public Drawable toDrawable () {
        byte[] data = database.getBinaryPart(this.id, this.startingOffset, this.endingOffset);
        if (data == null) return null;
        // Every call decodes again and returns a new drawable.
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            return new BitmapDrawable(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Data which represent a resource (usually a bitmap). 
     * @return byte array containing resource data
     */
    public byte[] getData() {
        return database.getBinaryPart(this.id, this.startingOffset, this.endingOffset);
    }

    @Override
    public String toString() {
        return "CGBitmap [colors: " + colorDepth+
                ", width:" +this.getWidth()+
                ", height:" +this.getHeight()+
                ", start:" +startingOffset+
                ", end:" +endingOffset+
                "]";
    }
    
}
