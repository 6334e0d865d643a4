/*
 * Drives one app instance through three server phases to check statistics retries. A first server
 * receives one send on pause. With no server running, the next pause ends in the connection
 * dialog, and the retry time chosen there is saved in the options preferences. A server started
 * with another product id keeps no statistics, so on resume the dialog appears again with the
 * saved choice checked. A normal server then receives the kept queue once "now" is chosen.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.RadioButton;

import com.ralnotor.proto.messages.SendStruct;
import com.ralnotor.reader.views.ConnectionDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Once a send has got through, a failed one asks when to try again, and the queue is kept for the next send. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsRetryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Finds the choice by its exact label anywhere in the dialog's window and casts it to a
     * RadioButton, so a renamed label or another widget type fails the test here.
     */
    private static boolean checked(Dialog dialog, String choice) {
        return ((RadioButton) AppRunner.find(dialog.getWindow().getDecorView(), choice)).isChecked();
    }

    @Test
    public void brokerDownAsksWhenToRetryThenTheNextSendCarriesTheQueue() throws Exception {
        ActivityController<? extends Activity> app;
        // This first server only has to receive one body, which shows that a send has got through.
        // It is closed before the next phase, so the app finds no broker there.
        try (StubServer server = new StubServer(folder.newFolder())) {
            app = AppRunner.launch(null, AppRunner.licence());
            app.pause();
            StatisticsSendTest.received(server, 1);
            // Two more settles give the app time to finish with the successful send before the
            // server goes away.
            AppRunner.settle(2);
        }
        // The broker is down when the user next leaves the app, after reading a page.
        Activity activity = app.get();
        app.resume();
        // Opening a page gives the app page time to queue, so the following pause has something to
        // send.
        AppRunner.link(activity, "cgdb://bookmark/ABOUT");
        app.pause();
        // Ten settles give the failed connection attempt time to end in the dialog.
        AppRunner.settle(10);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppRunner.visibleText(activity).contains("There was a problem connecting to the server."));
        // After the first failure, "in an hour" is the preselected retry choice.
        assertTrue(checked(dialog, "in an hour"));
        AppRunner.tap(activity, "on next application startup");
        AppRunner.tap(activity, "OK");
        assertFalse(dialog.isShowing());
        // The chosen retry time is stored as an int under connection_send_time in the "options"
        // preferences.
        assertEquals(ConnectionDialog.CONNECTION_TIME_ON_STARTUP, RuntimeEnvironment.getApplication()
                .getSharedPreferences("options", Context.MODE_PRIVATE)
                .getInt("connection_send_time", -1));

        // A broker that refuses the send: the queue stays, and the app asks again, with the last choice checked.
        try (StubServer refusing = new StubServer(folder.newFolder(), "--product-id", "999")) {
            // Resuming is enough to start the retry here, with no tap needed.
            app.resume();
            AppRunner.settle(10);
            dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing() && checked(dialog, "on next application startup"));
            // The refusing server stored nothing, so the queued records must still be waiting for
            // the next phase.
            assertTrue(refusing.statistics().isEmpty());
        }

        // "now" tries again at once.
        try (StubServer server = new StubServer(folder.getRoot())) {
            // The dialog from the refused attempt is still open. Choosing "now" and then OK sends
            // straight to this server.
            AppRunner.tap(activity, "now");
            AppRunner.tap(activity, "OK");
            // Only the first struct this server received is searched, because it is the send that
            // carries the queued records.
            List<SendStruct> structs = StatisticsSendTest.received(server, 1);
            // The home page's time was queued before the broker came up.
            assertNotNull(StatisticsSendTest.timer(structs.subList(0, 1), StatisticsSendTest.HOME_UID));
            // The success message is checked only after settling, once the app has handled the
            // reply.
            AppRunner.settle(2);
            assertTrue(AppRunner.visibleText(activity).contains("Information sent successfully"));
        }
    }
}
