/*
 * Parses an image index stored in one binary record and builds a CGImage for each entry, each
 * bound to the same database and record id so it can later fetch its own byte range. The
 * constructor loads the record and passes it to init, which fills the list and count that the
 * getters read.
 */
package com.ralnotor.reader.utils.data.cgdb2;

import com.ralnotor.reader.utils.NumberArrays;

import java.util.ArrayList;

public class CGImages {

    private ArrayList<CGImage> images;
    private int imageCount;
    private CGDB database;
    private int id;

    public int getImagesNum() {
        return imageCount;
    }

    public CGImage getImage(int index) {
        return images.get(index);
    }

    public CGImages(CGDB db, int id) {
        this.database = db;
        this.id = id;
        init(db.getBinary(id));
    }
    
    protected void init(byte[] data) {

        // The first byte holds the image count, and 11-byte entries follow from byte 1: colour
        // depth, width and height in two bytes each, one type byte and a four-byte start offset.
        this.imageCount = NumberArrays.arrayToUInt(data, 0, 1);
        this.images = new ArrayList<CGImage>();
        CGImage previous = null;
        CGImage image;
        final int colorDepth = 2;
        final int width = 2;
        final int height = 2;
        final int type = 1;
        final int offset = 4;
        for (int i=0; i < imageCount; i++) {
            image = new CGImage(database, id);
            image.setColorDepth(NumberArrays.arrayToUInt(data, i*11 + 1, colorDepth));
            image.setWidth(NumberArrays.arrayToUInt(data, i*11 + 1 + colorDepth, width));
            image.setHeight(NumberArrays.arrayToUInt(data, i*11 + 1 + colorDepth + width, height));
            image.setType(data[i*11 + 1 + colorDepth + width + height ]);
            // Entry i begins at i*11+1, so with two images the second entry's start offset comes
            // from bytes 19 to 22.
            int arrayToInt = NumberArrays.arrayToInt(data, i*11 + 1 + colorDepth + width + height + type, offset);
            image.setStartingOffset(arrayToInt);
            // An image ends where the next one starts. The last image ends at the record's length,
            // and with a count of zero no offsets are set.
            if (previous != null)
                previous.setEndingOffset(arrayToInt);
            images.add(image);
            previous = image;
        }
        if (previous != null)
            previous.setEndingOffset(data.length);
    }
}
