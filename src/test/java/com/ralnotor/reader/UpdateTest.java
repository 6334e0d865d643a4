/*
 * Publishes a second edition together with a style sheet, an icon and an en.json whose "no update"
 * text is edited, then serves it. A registered app is launched with no licence argument. The test
 * accepts the offered update, waits for completion and the restart, and checks the exact files in
 * the update folder. It also checks that the page refers to the installed style sheet and that a
 * second check shows the edited text.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Newer content on the content delivery stand-in is offered, downloaded and installed, and the app restarts on it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void newerContentIsInstalledAndTheAppRestartsOnIt() throws Exception {
        File content = folder.newFolder("content");
        StubServer.publish(content, "<h1>MPR Home</h1><p>The second edition.</p>");
        // These files sit beside the databases, and the test expects them copied into the update
        // folder under the same names.
        Files.write(new File(content, "style.css").toPath(), "h1 { color: #0000ff; }".getBytes("UTF-8"));
        Files.copy(new File("src/main/res/drawable/home_icon.png").toPath(), new File(content, "home_icon.png").toPath());
        JSONObject en = AppRunner.settings("en.json");
        // The edited text, seen at the end, shows that settings are read from the downloaded
        // en.json.
        en.getJSONObject("text").put("update_not_available", "Nothing newer than the second edition.");
        AppRunner.writeSettings(content, "en.json", en);
        AppRunner.storeRegistration("mpr-Registration", "ann@example.com", AppRunner.licence());

        try (StubServer server = new StubServer(folder.newFolder("data"), "--content", content.getPath())) {
            Activity activity = AppRunner.launch(null, null).get();
            assertTrue(AppRunner.shows(activity, "An update of the content is available."));
            AppRunner.tap(activity, "Update now");
            // Ten settles let the download and install move on before the test waits for the final
            // message.
            AppRunner.settle(10);
            String screen = AppRunner.waitFor(activity, "Update complete");
            // The progress text must read 100% on the same screen that reports completion.
            assertTrue(screen, screen.contains("Processing updates...\n100%") && screen.contains("Update complete"));
            AppRunner.tap(activity, "Ok");

            screen = AppRunner.waitFor(activity, "The second edition.");
            assertTrue(screen, screen.contains("The second edition.") && !screen.contains("[dialog]"));
            File update = new File(activity.getFilesDir(), "RALNOTOR/mpr/update");
            String[] files = update.list();
            Arrays.sort(files);
            // The list is exact and sorted: three databases with the _0 suffix plus the three
            // extra files, and nothing else.
            assertEquals("[en.json, home_icon.png, mpr_0.pdb, mpr_binaries_0.pdb, mpr_strings_0.pdb, style.css]", Arrays.toString(files));
            String page = AppRunner.page(activity);
            // The page must refer to the downloaded style.css by its file path.
            assertTrue(page, page.contains(new File(update, "style.css").getPath()));

            // Without a card the data location is not offered.
            android.view.Menu menu = AppRunner.menu(activity);
            assertEquals("Check for updates", menu.getItem(menu.size() - 1).getTitle().toString());
            AppRunner.menu(activity, "Check for updates");
            // Nothing newer is found, and the message comes from the downloaded en.json.
            assertTrue(AppRunner.shows(activity, "Nothing newer than the second edition."));
        }
    }
}
