/*
 * Publishes two prestitial messages in category 7 through the StubServer. It checks that after the
 * first start the reader shows one of them full screen. Which message comes first is not fixed, so
 * the test reads the id of the shown one and expects the other to become the next prestitial.
 * After the result is passed back, later resumes within the interval must start the ad activity
 * rather than the second message.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ralnotor.reader.messaging.PushMessagingActivity;
import com.ralnotor.reader.messaging.PushMessagingSQLiteHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** A prestitial message shows full screen once it has been downloaded, and not again within the interval. */
@RunWith(RobolectricTestRunner.class)
public class PushPrestitialTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aDownloadedPrestitialShowsUntilDoneAndTheIntervalHoldsTheNext() throws Exception {
        File push = PushInboxTest.publish(folder.newFolder("push"), PushInboxTest.message("201", "Safety notice", "7", true),
                PushInboxTest.message("202", "Second notice", "7", true));
        try (StubServer server = new StubServer(folder.newFolder("data"), "--push", push.getPath())) {
            ActivityController<? extends Activity> app = AppRunner.launch(null, AppRunner.licence());
            Activity reader = app.get();
            // The first start opens the splash ad; taking that intent off the queue means the next
            // intent read is the prestitial.
            shadowOf(reader).getNextStartedActivity(); // the splash ad of the first start
            app.pause().resume();
            // The pause and resume lets the app download the published messages, and settling
            // gives that download time to finish.
            AppRunner.settle(10);

            Intent shown = shadowOf(reader).getNextStartedActivity();
            assertEquals(PushMessagingActivity.class.getName(), shown.getComponent().getClassName());
            // The intent names the message by id, and both the expected text and the next
            // prestitial depend on whether 201 or 202 came first.
            String id = shown.getStringExtra(PushMessagingActivity.UID_FOR_PUSH_MESSAGE);
            Activity message = Robolectric.buildActivity(PushMessagingActivity.class, shown).setup().get();
            String screen = AppRunner.visibleText(message);
            assertTrue(screen, screen.contains("About " + ("201".equals(id) ? "Safety notice" : "Second notice") + ".\nDone"));
            AppRunner.find(message, "Done").performClick();
            assertTrue(message.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(message).getResultCode());
            // After Done the database's prestitial id moves on to the other message.
            assertEquals("201".equals(id) ? "202" : "201", PushMessagingSQLiteHelper.getInstance().getPrestitialMessageId());

            // Hands the message activity's OK result back to the reader, as the framework would
            // once that activity finishes.
            shadowOf(reader).receiveResult(shown, Activity.RESULT_OK, new Intent());
            app.pause().resume();
            AppRunner.settle(10);
            // Two settled resume cycles give the app two chances to show the next prestitial, and
            // it must take neither.
            app.pause().resume();
            AppRunner.settle(10);
            // Within the interval the splash ad shows instead of the next prestitial.
            assertEquals(AdActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
