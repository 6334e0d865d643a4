/*
 * Publishes three described ads through StubServer, updates the content and checks the ad rules.
 * An expired ad is not kept, and a page without its own ad shows the ad meant for every page. A
 * splash ad wider than allowed makes AdActivity finish at once, and a second update check finds
 * nothing new.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ralnotor.proto.manager.AdDataManager;
import com.ralnotor.reader.views.AdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Expired ads are dropped, a page without its own ad gets the one for every page, and a splash ad wider than the screen is not shown. */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private void describe(File descriptions, String name, int width, String lines) throws Exception {
        // Each ad is a blank PNG 50 pixels high at the given width, plus a properties file that
        // names the image and holds the ad's fields.
        ImageIO.write(new BufferedImage(width, 50, BufferedImage.TYPE_INT_RGB), "png", new File(descriptions, name + ".png"));
        Files.write(new File(descriptions, name + ".properties").toPath(), ("image=" + name + ".png\n" + lines).getBytes("UTF-8"));
    }

    @Test
    public void expiredWideAndFallbackAds() throws Exception {
        File descriptions = folder.newFolder("descriptions");
        // Of the three ads, the first is already expired, the second carries uid 1000000000, and
        // the third carries uid 0 with a 400-pixel image against 300 for the others.
        describe(descriptions, "expired", 300, "id=11\nuid=1\nposition=1\nexpires=2020-01-01\n");
        describe(descriptions, "all", 300, "id=12\nuid=1000000000\nposition=3\nexpires=2030-01-01\n");
        describe(descriptions, "wide", 400, "id=13\nuid=0\nposition=5\nexpires=2030-01-01\n");
        File ads = folder.newFolder("ads");
        StubServer.adFiles(descriptions, ads);
        AppRunner.storeRegistration("mpr-Registration", "ann@example.com", AppRunner.licence());
        try (StubServer server = new StubServer(folder.newFolder("data"), "--ads", ads.getPath())) {
            ActivityController<? extends Activity> app = AppRunner.launch(null, null);
            Activity reader = app.get();
            // Accepting the update downloads the ads along with the content.
            AppRunner.tap(reader, "Update now");
            AppRunner.tap(reader, "Ok");

            // The expired ad is gone; the home page (uid 1) falls back to the ad for every page.
            assertNull(AdDataManager.getInstance().getContent(11));
            assertEquals(12, AdDataManager.getInstance().getAds(1, false, null).get(0).getAd_message_id());
            assertEquals(1, AppRunner.shown(reader.getWindow().getDecorView(), AdView.class).size());
            assertEquals(12, AppRunner.shown(reader.getWindow().getDecorView(), AdView.class).get(0).getAdMessage().getAd_message_id());

            // Discards any activity started so far, so the next call returns the one started on
            // resume.
            shadowOf(reader).getNextStartedActivity();
            // Pausing and resuming the reader is what starts the splash AdActivity.
            app.pause().resume();
            AppRunner.settle(4);
            Intent splash = shadowOf(reader).getNextStartedActivity();
            Activity full = Robolectric.buildActivity(AdActivity.class, splash).setup().get();
            // The over-wide splash ad makes AdActivity finish already during setup.
            assertTrue(full.isFinishing());

            // The ads already held are not offered again.
            AppRunner.menu(reader, "Check for updates");
            assertTrue(AppRunner.shows(reader, "Your content is up to date."));
        }
    }
}
