package com.ralnotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.ralnotor.proto.messages.SendStruct;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** With the broker down, the app asks when to try again and keeps its queue for the next send. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsRetryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void brokerDownAsksWhenToRetryThenTheNextSendCarriesTheQueue() throws Exception {
        SharedPreferences options = RuntimeEnvironment.getApplication().getSharedPreferences("options", Context.MODE_PRIVATE);
        options.edit().putBoolean("ManifestSend", true).commit();
        ActivityController<? extends Activity> app = AppRunner.launch(null, AppRunner.licence());
        app.pause();
        AppRunner.settle(10);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppRunner.visibleText(app.get()).contains("There was a problem connecting to the server."));
        AppRunner.find(dialog.getWindow().getDecorView(), "on next application startup").performClick();
        AppRunner.find(dialog.getWindow().getDecorView(), "OK").performClick();
        assertFalse(dialog.isShowing());
        assertEquals(2, options.getInt("connection_send_time", -1));

        // A broker that refuses the send: the queue stays, and the app asks again.
        try (StubServer refusing = new StubServer(folder.newFolder(), "--product-id", "999")) {
            app.resume();
            AppRunner.settle(10);
            assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
            assertTrue(refusing.statistics().isEmpty());
            app.pause();
        }

        try (StubServer server = new StubServer(folder.getRoot())) {
            app.resume();
            List<SendStruct> structs = StatisticsSendTest.received(server, 1);
            // The launch count was queued at the pause, before the broker came up.
            assertNotNull(StatisticsSendTest.timer(structs.subList(0, 1), 0));
            AppRunner.settle(2);
            assertTrue(AppRunner.visibleText(app.get()).contains("Information sent successfully"));
        }
    }
}
