/*
 * Publishes a 20000-byte random database on the StubServer and fetches it through the app's
 * ConnectionManager into a target folder. The files big_book_0 to big_book_2 are then joined in
 * order and must match the original bytes. The launch before the fetch sets up the app that the
 * manager is used in.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnotor.reader.cds.CDSSettingsOpenHelper;
import com.ralnotor.reader.cds.ConnectionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/** A database larger than one bundle entry arrives as parts that read back in order. */
@RunWith(RobolectricTestRunner.class)
public class SplitBundleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void partsAreNumberedFromTheStartOfTheFile() throws Exception {
        File content = folder.newFolder("content");
        byte[] database = new byte[20000];
        // A fixed seed makes the bytes the same on every run.
        new Random(7).nextBytes(database);
        Files.write(new File(content, "Big-Book.pdb").toPath(), database);
        try (StubServer server = new StubServer(folder.newFolder("data"), "--content", content.getPath())) {
            AppRunner.launch(null, AppRunner.licence());
            ConnectionManager connection = new ConnectionManager(new CDSSettingsOpenHelper(), null);
            assertTrue(connection.isUpdateAvailable("http://127.0.0.1:18080/cds/Big-Book.pdb"));
            File target = folder.newFolder("target");
            // The target path ends with a separator because the part files are written beneath it
            // by name.
            connection.get("http://127.0.0.1:18080/cds/Big-Book.pdb", target.getPath() + "/", null);

            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            // Parts are joined in number order starting from 0, and the three of them must hold
            // all 20000 bytes.
            for (int part = 0; part < 3; part++) {
                joined.write(Files.readAllBytes(new File(target, "big_book_" + part + ".pdb").toPath()));
            }
            assertArrayEquals(database, joined.toByteArray());
            // No fourth part exists, so the split ends at three.
            assertFalse(new File(target, "big_book_3.pdb").exists());
        }
    }
}
