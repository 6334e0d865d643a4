/*
 * Runs the whole ad flow against StubServer with the sample ads from stubs/ads. An update
 * downloads the ads and pages show their banners. A tap on a banner follows its link and counts a
 * click. On the next start a full-screen splash ad appears; a tap sends the user to its offer, and
 * left alone it closes by itself after a while.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ralnotor.proto.manager.AdDataManager;
import com.ralnotor.proto.manager.AppDataManager;
import com.ralnotor.proto.manager.VOID1Database;
import com.ralnotor.proto.messages.SendRecord;
import com.ralnotor.proto.messages.UIDAdStats;
import com.ralnotor.reader.views.AdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Ads published on the stand-in are downloaded with an update, shown on pages and at start, and clicked. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns the ids of the ads shown in the activity's window, in view order, as a list string
     * such as [1], so an assertion compares one string.
     */
    private static String shown(Activity activity) {
        List<Integer> ids = new ArrayList<Integer>();
        for (AdView ad : AppRunner.shown(activity.getWindow().getDecorView(), AdView.class)) {
            ids.add(ad.getAdMessage().getAd_message_id());
        }
        return ids.toString();
    }

    /** Touches the ad as a touch screen does: down, then the given end, through the window's root at the ad's place. */
    private static void touch(View ad, int end) {
        int[] at = new int[2];
        ad.getLocationInWindow(at);
        View root = ad.getRootView();
        long now = SystemClock.uptimeMillis();
        // Both events share the down time and hit 10 pixels inside the ad's top-left corner; the
        // end event comes 50 ms later.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, end, at[0] + 10, at[1] + 10, 0));
    }

    @Test
    public void adsAreDownloadedShownAndClicked() throws Exception {
        File ads = folder.newFolder("ads");
        StubServer.adFiles(new File("stubs/ads"), ads);
        AppRunner.storeRegistration("mpr-Registration", "ann@example.com", AppRunner.licence());
        try (StubServer server = new StubServer(folder.newFolder("data"), "--ads", ads.getPath())) {
            ActivityController<? extends Activity> app = AppRunner.launch(null, null);
            Activity reader = app.get();
            assertTrue(AppRunner.shows(reader, "An update of the content is available."));
            AppRunner.tap(reader, "Update now");
            AppRunner.tap(reader, "Ok");
            // The update leaves one ad stored for the home page, uid 1.
            assertEquals(1, AdDataManager.getInstance().getAds(1, false, null).size());

            // The home page (uid 1) has its own banner; the about page gets the one for every page.
            assertEquals("[1]", shown(reader));
            AppRunner.link(reader, "cgdb://bookmark/ABOUT");
            assertTrue(AppRunner.shows(reader, "This reference is a sample"));
            assertEquals("[2]", shown(reader));
            // A touch that ends without a tap (down, then cancel) opens nothing.
            View banner = AppRunner.shown(reader.getWindow().getDecorView(), AdView.class).get(0);
            // A cancelled touch must neither navigate nor count as a click.
            touch(banner, MotionEvent.ACTION_CANCEL);
            AppRunner.settle(4);
            assertTrue(AppRunner.shows(reader, "This reference is a sample"));
            touch(banner, MotionEvent.ACTION_UP);
            AppRunner.settle(4);
            // After the completed tap the reader shows the page the banner leads to.
            assertTrue(AppRunner.shows(reader, "Welcome to the medical practice reference."));
            // The click count read here is 1, so only the completed tap was counted, not the
            // cancelled touch.
            UIDAdStats stats = (UIDAdStats) AppDataManager.getInstance().getMessage(VOID1Database.createKey(SendRecord.TYPE_UID_AD_STATS, 2));
            assertEquals(1, stats.getAdStats(2).getNum_clicked());

            // The splash ad shows full screen at the next start, and its click goes out.
            shadowOf(reader).getNextStartedActivity();
            app.pause().resume();
            AppRunner.settle(4);
            Intent splash = shadowOf(reader).getNextStartedActivity();
            assertEquals(AdActivity.class.getName(), splash.getComponent().getClassName());
            Activity full = Robolectric.buildActivity(AdActivity.class, splash).setup().get();
            assertEquals("[3]", shown(full));
            touch(AppRunner.shown(full.getWindow().getDecorView(), AdView.class).get(0), MotionEvent.ACTION_UP);
            AppRunner.settle(4);
            // Tapping the splash closes it and starts a VIEW intent for the ad's offer address.
            assertTrue(full.isFinishing());
            Intent out = shadowOf(reader).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertTrue(out.getDataString(), out.getDataString().startsWith("http://127.0.0.1:18080/offer"));

            // Unclicked, it closes after advertising.splash_time.
            app.pause().resume();
            AppRunner.settle(4);
            full = Robolectric.buildActivity(AdActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
            // Sleeps 3500 ms in real time, so this relies on advertising.splash_time being shorter
            // than that.
            Thread.sleep(3500);
            AppRunner.settle(2);
            assertTrue(full.isFinishing());
        }
    }
}
