/*
 * Writes product settings that name a database the app lacks, publishes that database on disk and
 * stores a registration for it. It then launches with no server running. The app must first report
 * no connection and offer Retry and Exit. Once a StubServer serves the content, Retry leads to the
 * update dialog, and accepting it installs the database and opens its home page.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** A product whose database is neither bundled nor installed installs it before it opens. */
@RunWith(RobolectricTestRunner.class)
public class RequiredUpdateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void withoutADatabaseTheAppWaitsForAConnectionAndInstallsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The product's settings name a database "mprx", which the app does not bundle. In the required
        // update the notifier offers no way around the update.
        AppRunner.writeSettings(new File(context.getFilesDir(), "RALNOTOR/mpr/update"), "reader.json",
                AppRunner.settings("reader.json").put("cgdb_name", "mprx"));
        File content = folder.newFolder("content");
        StubServer.publish(content, "<h1>MPR Home</h1><p>Installed from the server.</p>", "mprx");
        AppRunner.storeRegistration("mprx-Registration", "ann@example.com", AppRunner.licence());

        Activity activity = AppRunner.launch(null, null).get();
        // No server is running yet, so the first check finds no connection.
        String screen = AppRunner.waitFor(activity, "No internet connection is available.");
        assertTrue(screen, screen.contains("No internet connection is available.\nRetry\nExit"));

        try (StubServer server = new StubServer(folder.newFolder("data"), "--content", content.getPath())) {
            AppRunner.tap(activity, "Retry");
            screen = AppRunner.waitFor(activity, "Update now");
            // The update dialog is the last thing on screen and offers only Update now.
            assertTrue(screen, screen.endsWith("[dialog]\nAn update of the content is available.\nUpdate now\n"));
            AppRunner.tap(activity, "Update now");
            AppRunner.tap(activity, "Ok");
        }
        // The wait runs after the server has closed, so the page must come from the installed
        // database.
        screen = AppRunner.waitFor(activity, "Installed from the server.");
        assertTrue(screen, screen.contains("Installed from the server.") && !screen.contains("[dialog]"));
    }
}
