/*
 * Runs the app end to end against a local server to check where the content database file lands
 * and how it follows the data-location setting. Settings are written to the card before launch, so
 * the first start asks where to put the data. The test then installs, moves the file to the device
 * and back, and finally removes the card between pause and resume. Each assertion relies on the
 * state earlier steps left, in particular which of the two folders holds mprx_0.pdb.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** The data location: chosen before the first install, moved between the card and the device, and missed when the card is gone. */
@RunWith(RobolectricTestRunner.class)
public class DataLocationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void dataIsPlacedMovedAndMissed() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        // The same relative folder under external storage and under the app's files directory.
        // After each step the test checks which one holds the database file.
        File card = new File(Environment.getExternalStorageDirectory(), "RALNOTOR/mpr/update");
        File device = new File(context.getFilesDir(), "RALNOTOR/mpr/update");
        // A product without a bundled database ("mprx"), whose settings are on the card.
        AppRunner.writeSettings(card, "reader.json", AppRunner.settings("reader.json").put("cgdb_name", "mprx"));
        File content = folder.newFolder("content");
        StubServer.publish(content, "<h1>MPR Home</h1><p>Installed from the server.</p>", "mprx");
        // A stored registration takes the place of a licence, so the launch with a null licence
        // does not stop at the login screen.
        AppRunner.storeRegistration("mprx-Registration", "ann@example.com", AppRunner.licence());

        // Try-with-resources closes the server even when an assertion fails, so it is not left
        // running for later tests.
        try (StubServer server = new StubServer(folder.newFolder("data"), "--content", content.getPath())) {
            ActivityController<? extends Activity> app = AppRunner.launch(null, null);
            Activity activity = app.get();
            // This choice appears because no database exists yet. Ok keeps the default, and
            // "Update now" then downloads the content.
            AppRunner.assertShows(activity, "Default options:\nFile system\nSDCard\nOk");
            AppRunner.tap(activity, "Ok");
            AppRunner.tap(activity, "Update now");
            AppRunner.tap(activity, "Ok");
            AppRunner.assertShows(activity, "Installed from the server.");
            assertTrue(new File(card, "mprx_0.pdb").exists());

            AppRunner.menu(activity, "Data location");
            AppRunner.tap(activity, "File system");
            AppRunner.tap(activity, "Ok");
            // A move leaves one copy only: the file must be on the device and gone from the card.
            assertTrue(new File(device, "mprx_0.pdb").exists() && !new File(card, "mprx_0.pdb").exists());
            AppRunner.assertShows(activity, "Installed from the server.");

            AppRunner.menu(activity, "Data location");
            AppRunner.tap(activity, "SDCard");
            AppRunner.tap(activity, "Ok");
            assertTrue(new File(card, "mprx_0.pdb").exists() && !new File(device, "mprx_0.pdb").exists());

            app.pause();
            // The state changes while the activity is paused, so resume finds the card gone.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            app.resume();
            AppRunner.settle(10);
            // The two spaces inside the expected message are part of its text.
            AppRunner.assertShows(activity, "previously stored at External memory.  This location is no longer accessible.");
            // Continuing anyway installs the content again, on the device.
            AppRunner.tap(activity, "OK");
            AppRunner.tap(activity, "Update now");
            AppRunner.tap(activity, "Ok");
            AppRunner.assertShows(activity, "Installed from the server.");
            // With the card still gone, the reinstall must land in the device folder.
            assertTrue(new File(device, "mprx_0.pdb").exists());
        }
    }
}
