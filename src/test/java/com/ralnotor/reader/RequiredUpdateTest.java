package com.ralnotor.reader;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Scanner;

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
        try (InputStream in = context.getAssets().open("reader.json"); Scanner scanner = new Scanner(in, "UTF-8")) {
            JSONObject reader = new JSONObject(scanner.useDelimiter("\\A").next()).put("cgdb_name", "mprx");
            File settings = new File(context.getFilesDir(), "RALNOTOR/mpr/update/reader.json");
            settings.getParentFile().mkdirs();
            Files.write(settings.toPath(), reader.toString().getBytes("UTF-8"));
        }
        File content = folder.newFolder("content");
        StubServer.publish(content, "<h1>MPR Home</h1><p>Installed from the server.</p>");
        for (String part : new String[] { "", "_strings", "_binaries" }) {
            new File(content, "mpr" + part + ".pdb").renameTo(new File(content, "mprx" + part + ".pdb"));
        }
        AppRunner.storeRegistration("mprx-Registration", "ann@example.com", AppRunner.licence());

        Activity activity = AppRunner.launch(null, null).get();
        String screen = AppRunner.waitFor(activity, "No internet connection is available.");
        assertTrue(screen, screen.contains("No internet connection is available.\nRetry\nExit"));

        try (StubServer server = new StubServer(folder.newFolder("data"), "--content", content.getPath())) {
            AppRunner.tap(activity, "Retry");
            screen = AppRunner.waitFor(activity, "Update now");
            assertTrue(screen, screen.endsWith("[dialog]\nAn update of the content is available.\nUpdate now\n"));
            AppRunner.tap(activity, "Update now");
            AppRunner.tap(activity, "Ok");
        }
        screen = AppRunner.waitFor(activity, "Installed from the server.");
        assertTrue(screen, screen.contains("Installed from the server.") && !screen.contains("[dialog]"));
    }
}
