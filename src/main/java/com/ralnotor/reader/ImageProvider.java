/*
 * Answers file requests by looking up the picture in the CGDB singleton, writing its bytes to a
 * file in the cache directory and opening that file read-only; getType guesses the MIME type from
 * the same bytes. Every lookup failure ends as null from getImage, then as FileNotFoundException
 * or a null type. This covers a missing database, a bad segment or an error from CGImages. Query,
 * insert, delete and update do nothing.
 */
package com.ralnotor.reader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGImages;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Serves the content database's pictures to the web views as content://<package>/N. N counts the
 * binaries from 1 (PictureMediator asks for its data value + 1, pages name N in their img src):
 * binary N - 1 is an image table (CGImages) and its first image is served.
 */
public class ImageProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Nothing to prepare, since the database is fetched again on each request.
        return true;
    }

    /** The image bytes for uri, or null when there is no such picture. */
    protected byte[] getImage(Uri uri) {
        CGDB database = CGDB.getInstance();
        if (database == null || !database.isImageDatabaseInstalled()) {
            return null;
        }
        try {
            // Example: segment "3" gives binary 2, and "0" gives -1, which is refused below. A
            // missing or non-numeric segment throws NumberFormatException, which is caught as a
            // RuntimeException.
            int binary = Integer.parseInt(uri.getLastPathSegment()) - 1;
            if (binary < 0) {
                return null;
            }
            // A binary past the last one reads as null, which CGImages fails on.
            CGImages images = new CGImages(database, binary);
            // Only image 0 of the table is served; an empty table gives null.
            return images.getImagesNum() > 0 ? images.getImage(0).getData() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        byte[] data = getImage(uri);
        if (data == null) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            // One cache file per segment, rewritten on each request.
            File file = new File(getContext().getCacheDir(), "image_" + uri.getLastPathSegment());
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(uri + ": " + e);
        }
    }

    @Override
    public String getType(Uri uri) {
        byte[] data = getImage(uri);
        try {
            // Guesses from the leading magic bytes, which needs mark and reset, and
            // ByteArrayInputStream supports both; an unrecognised format gives null.
            return data == null ? null : URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(data));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
