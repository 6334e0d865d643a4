package com.ralnotor.reader;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Scanner;

/** The data location: chosen before the first install, moved between the card and the device, and missed when the card is gone. */
@RunWith(RobolectricTestRunner.class)
public class DataLocationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void assertShown(Activity activity, String text) throws InterruptedException {
        String screen = AppRunner.waitFor(activity, text);
        assertTrue(screen, screen.contains(text));
    }

    @Test
    public void dataIsPlacedMovedAndMissed() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        File card = new File(Environment.getExternalStorageDirectory(), "RALNOTOR/mpr/update");
        File device = new File(context.getFilesDir(), "RALNOTOR/mpr/update");
        // A product without a bundled database ("mprx"), whose settings are on the card.
        try (InputStream in = context.getAssets().open("reader.json"); Scanner scanner = new Scanner(in, "UTF-8")) {
            JSONObject reader = new JSONObject(scanner.useDelimiter("\\A").next()).put("cgdb_name", "mprx");
            card.mkdirs();
            Files.write(new File(card, "reader.json").toPath(), reader.toString().getBytes("UTF-8"));
        }
        File content = folder.newFolder("content");
        StubServer.publish(content, "<h1>MPR Home</h1><p>Installed from the server.</p>");
        for (String part : new String[] { "", "_strings", "_binaries" }) {
            new File(content, "mpr" + part + ".pdb").renameTo(new File(content, "mprx" + part + ".pdb"));
        }
        AppRunner.storeRegistration("mprx-Registration", "ann@example.com", AppRunner.licence());

        try (StubServer server = new StubServer(folder.newFolder("data"), "--content", content.getPath())) {
            ActivityController<? extends Activity> app = AppRunner.launch(null, null);
            Activity activity = app.get();
            assertShown(activity, "Default options:\nFile system\nSDCard\nOk");
            AppRunner.tap(activity, "Ok");
            AppRunner.tap(activity, "Update now");
            AppRunner.tap(activity, "Ok");
            assertShown(activity, "Installed from the server.");
            assertTrue(new File(card, "mprx_0.pdb").exists());

            AppRunner.menu(activity, "Data location");
            AppRunner.tap(activity, "File system");
            AppRunner.tap(activity, "Ok");
            assertTrue(new File(device, "mprx_0.pdb").exists() && !new File(card, "mprx_0.pdb").exists());
            assertShown(activity, "Installed from the server.");

            AppRunner.menu(activity, "Data location");
            AppRunner.tap(activity, "SDCard");
            AppRunner.tap(activity, "Ok");
            assertTrue(new File(card, "mprx_0.pdb").exists() && !new File(device, "mprx_0.pdb").exists());

            app.pause();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            app.resume();
            AppRunner.settle(10);
            assertShown(activity, "previously stored at External memory.  This location is no longer accessible.");
        }
    }
}
