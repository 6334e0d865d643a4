/*
 * Installs a second edition through a first server and keeps the bytes of its installed strings
 * database. It then runs two failing updates against new servers: one told to fail
 * mpr_strings.pdb, and one serving an unreadable ad file. After each failure the app must show the
 * second edition again; the first time, there must also be no dialog over it and the installed
 * file must be unchanged byte for byte. Each server gets a new data folder, while the content
 * folder is republished in place.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** An update that fails part way is rolled back to the content installed before it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFailTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aFailedDownloadRollsBackToTheInstalledUpdate() throws Exception {
        File content = folder.newFolder("content");
        StubServer.publish(content, "<h1>MPR Home</h1><p>The second edition.</p>");
        AppRunner.storeRegistration("mpr-Registration", "ann@example.com", AppRunner.licence());
        Activity activity;
        try (StubServer server = new StubServer(folder.newFolder("data"), "--content", content.getPath())) {
            activity = AppRunner.launch(null, null).get();
            AppRunner.tap(activity, "Update now");
            AppRunner.tap(activity, "Ok");
        }
        // This file is read only after the first server has closed, so it holds the result of the
        // successful update.
        File installed = new File(activity.getFilesDir(), "RALNOTOR/mpr/update/mpr_strings_0.pdb");
        byte[] second = Files.readAllBytes(installed.toPath());

        Thread.sleep(1100); // the third edition is newer by the second
        StubServer.publish(content, "<h1>MPR Home</h1><p>The third edition.</p>");
        // New ads come with it: they arrive, but the failed database decides the outcome.
        File ads = folder.newFolder("ads");
        // Ads are encoded from stubs/ads into this folder before the server that serves them is
        // started.
        StubServer.adFiles(new File("stubs/ads"), ads);
        try (StubServer server = new StubServer(folder.newFolder("data2"), "--content", content.getPath(), "--ads", ads.getPath(),
                "--fail", "mpr_strings.pdb")) {
            AppRunner.menu(activity, "Check for updates");
            AppRunner.tap(activity, "Update now");
            String screen = AppRunner.waitFor(activity, "Update failed");
            assertTrue(screen, screen.contains("Update failed"));
            AppRunner.tap(activity, "Ok");
        }
        String screen = AppRunner.waitFor(activity, "The second edition.");
        assertTrue(screen, screen.contains("The second edition.") && !screen.contains("[dialog]"));
        // The installed bytes must equal those of the second edition, not a partial third.
        assertArrayEquals(second, Files.readAllBytes(installed.toPath()));

        // An ad file that can't be read fails the update too.
        Thread.sleep(1100);
        StubServer.publish(content, "<h1>MPR Home</h1><p>The fourth edition.</p>");
        // Two bytes are written beside the good ads as an extra .ad file.
        Files.write(new File(ads, "corrupt.ad").toPath(), new byte[] { (byte) 0xFF, 1 });
        // This is the same content folder, now holding the fourth edition. There is no --fail this
        // time, so only the ad file can fail the update.
        try (StubServer server = new StubServer(folder.newFolder("data3"), "--content", content.getPath(), "--ads", ads.getPath())) {
            AppRunner.menu(activity, "Check for updates");
            AppRunner.tap(activity, "Update now");
            screen = AppRunner.waitFor(activity, "Please contact");
            assertTrue(screen, screen.contains("Please contact"));
            AppRunner.tap(activity, "Ok");
        }
        // The fourth edition never installed, so the second edition is shown again.
        screen = AppRunner.waitFor(activity, "The second edition.");
        assertTrue(screen, screen.contains("The second edition."));
    }
}
