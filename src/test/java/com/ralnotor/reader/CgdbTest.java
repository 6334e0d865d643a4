/*
 * Reads the compiled content database through the app's own classes, after a licensed launch. The
 * launch opens the content, so CGDB.getInstance() can be used. It checks vertex and value types,
 * bookmarks and moving between vertices. It also checks the stored image table and the bytes the
 * content provider serves under a picture number.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGImages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The app reads back what stubs/cgdbc.py compiled from stubs/content/mpr.json. */
@RunWith(RobolectricTestRunner.class)
public class CgdbTest {

    @Test
    public void theDatabaseHoldsTheCompiledContent() throws Exception {
        AppRunner.launch(null, AppRunner.licence());
        CGDB db = CGDB.getInstance();

        // Type numbers are those the compiler gave: html 1, table type 2.
        assertEquals(1, db.getVertexTypeNum("html"));
        assertEquals(2, db.getVertexTypeNum("table type"));
        assertEquals("reference", db.getValueType(db.getValueTypeNum("reference")));
        // An unknown bookmark gives -1 rather than an exception.
        assertEquals(-1, db.getBookmark("NO SUCH BOOKMARK"));

        int home = db.getBookmark("HOME");
        CGCursor cursor = new CGCursor(db, home);
        assertEquals("table", cursor.getVertex().getVertexType());
        assertEquals("MPR Home", cursor.getVertex().toString());
        // Children stand sorted by type: html (1) before table type (2).
        assertTrue(cursor.goToFirstChild("table type"));
        assertEquals("html", cursor.getVertex().toString());
        assertTrue(cursor.goPrev("html"));
        assertTrue(cursor.getVertex().toString().contains("<img src='1'"));
        // A vertex's unique id converts back to the id the bookmark gave.
        assertEquals(home, db.convertUidToId(new CGCursor(db, home).getVertex().unique_id));

        // Picture 1 is binary 0, an image table holding logo.png, served by the ImageProvider.
        byte[] logo = Files.readAllBytes(Paths.get("stubs/content/logo.png"));
        // Binary 0 holds one 96x48 image.
        CGImages images = new CGImages(db, 0);
        assertEquals(1, images.getImagesNum());
        assertEquals(96, images.getImage(0).getWidth());
        assertEquals(48, images.getImage(0).getHeight());
        // The path segment is the picture number as the page's img src names it.
        Uri uri = Uri.parse("content://" + Reader.PACKAGE_NAME + "/1");
        ByteArrayOutputStream served = new ByteArrayOutputStream();
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            // InputStream.transferTo copies until the end of the stream.
            in.transferTo(served);
        }
        byte[] png = served.toByteArray();
        // The last binary is read in whole 512-byte steps, so zeros may follow the image.
        byte[] head = new byte[logo.length];
        // Only the first logo.length bytes are compared, as any padding after the image may
        // differ.
        System.arraycopy(png, 0, head, 0, logo.length);
        assertArrayEquals(logo, head);
        assertEquals("image/png", RuntimeEnvironment.getApplication().getContentResolver().getType(uri));
        try {
            // A picture number with no binary must fail with FileNotFoundException when opened.
            RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse("content://" + Reader.PACKAGE_NAME + "/3"));
            fail("there is no picture 3");
        } catch (FileNotFoundException expected) {
        }
    }
}
