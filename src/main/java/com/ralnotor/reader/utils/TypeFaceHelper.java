/*
 * Loads a bundled font asset as a Typeface and copies the same asset into the app's private files,
 * so other code can get a file path to it. The nested holder class builds the single instance on
 * the first call to getFontPath or getTypeFace, so Manager must have a context by then. Failures
 * are only logged and are not retried.
 */
package com.ralnotor.reader.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.ralnotor.reader.Reader;
import com.ralnotor.reader.ui.components.Manager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class TypeFaceHelper {
	
	private Typeface typeFace;
	
	private String path;
	
	private static final String fontName = "DroidSansGreek.ttf";
	
	private static class TypeFaceHelperHolder {
		public static final TypeFaceHelper helper = new TypeFaceHelper();
	}
	
	private TypeFaceHelper() {
		try {
			// If this throws, copy is skipped, so getTypeFace returns null and getFontPath returns
			// an empty string.
			this.typeFace = Typeface.createFromAsset(Manager.getInstance().getContext().getAssets(), fontName);
			copy();
		} catch (Exception e) {
			RALNOTORLogger.d("TFH", "Unable to find font");
		}
	}
	
	public static String getFontPath() {		
		String path = TypeFaceHelperHolder.helper.path;
		if (path == null) {
			path = "";
		}
		return path;
	}
	
	public static Typeface getTypeFace() {
		return TypeFaceHelperHolder.helper.typeFace;
	}
	
	private void copy() {	
		InputStream in = null;
        OutputStream out = null;
           
        try {
            Reader context = Manager.getInstance().getContext();
        	File font = context.getFileStreamPath(fontName);
        	
            // path is set before the copy is attempted, so it stays set even if the copy later
            // fails.
            path = font.getAbsolutePath();
            if (font.exists()) {
            	font.delete();
            }
            
            in = context.getAssets().open(fontName);

            out = context.openFileOutput(fontName, Context.MODE_PRIVATE);
            
            byte[] temp = new byte[5000];
            int read = 0;
            
            // read returns -1 only at the end of the stream. A zero-length read loops again
            // without writing.
            while ((read = in.read(temp)) >= 0) {
            	if (read > 0) {
            		out.write(temp, 0, read);
            	}
            }
            out.flush();
            
        } catch (Exception e) {
            RALNOTORLogger.d("TFH", "Unable to find font");
        } finally {
        	if (in != null) {
        		try {
        			in.close();
        		}
        		catch (Exception e) {
        			// ignore
        		}
        	}
        	if (out != null) {
        		try {
        			out.close();
        		}
        		catch (Exception e) {
        			// ignore
        		}
        	}
        }
	}
}
