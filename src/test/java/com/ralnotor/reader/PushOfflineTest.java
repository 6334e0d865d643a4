/*
 * Drives the reader's inbox under Robolectric while the shadowed connectivity service is switched
 * off and then on. With no network the inbox must report that no connection exists. With a network
 * but no server answering, it must report a download failure instead. The network helper has to
 * run before the activity checks connectivity. The pause and resume cycle is what makes the app
 * look at the network again after the state changes.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Without a network the updating bar says so; with one but no server the download error is shown. */
@RunWith(RobolectricTestRunner.class)
public class PushOfflineTest {

    /**
     * Gives the mobile and wifi entries of the shadowed connectivity manager the same connected or
     * disconnected state, so either type the app asks about answers alike; when connected, mobile
     * is then removed so only wifi remains.
     */
    private static void network(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detail = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(detail, type, 0, true, state));
        }
        if (connected) {
            // A wifi-only device has no mobile network at all.
            shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        }
    }

    @Test
    public void theBarTellsNoNetworkFromAServerThatIsDown() throws Exception {
        network(false);
        ActivityController<? extends Activity> app = AppRunner.launch(null, AppRunner.licence());
        AppRunner.menu(app.get(), "Inbox");
        String screen = AppRunner.waitFor(app.get(), "No internet connection: messages were not downloaded.");
        assertTrue(screen, screen.contains("No internet connection: messages were not downloaded."));

        network(true);
        // The pause and resume cycle lets the app check again, now with wifi up; no StubServer is
        // started in this test, so the download itself has nothing to reach and fails.
        app.pause().resume();
        screen = AppRunner.waitFor(app.get(), "The messages could not be downloaded.");
        assertTrue(screen, screen.contains("The messages could not be downloaded."));
    }
}
