/*
 * Checks the push preferences screen end to end. A StubServer serves one published message in
 * category 7, the reader's menu opens the preferences activity, and the test toggles a category,
 * sound and the quiet-time start. Leaving with Back must leave the push library's stored
 * preferences unchanged, while Update must store them and write the chosen categories into the
 * server's push_settings.json. A later download, triggered by pause and resume, must then bring in
 * the newly published messages. The same preferences object is read before and after Update, so
 * the order of steps matters.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TimePicker;

import com.ralnotor.reader.messaging.PushMessagingSQLiteHelper;
import com.ralnotor.reader.messaging.PushPreferencesActivity;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The push preferences: categories sent to the stand-in and followed by the next download, and the notification settings. */
@RunWith(RobolectricTestRunner.class)
public class PushPreferencesTest {

    /**
     * Gives the test fresh folders for the published push messages and the server's data, removed
     * after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Opens the preferences from the reader's menu and checks that the started intent targets the
     * preferences activity. It then builds that activity from the same intent, so the activity
     * receives whatever extras the reader put in.
     */
    private static Activity open(Activity reader) throws Exception {
        AppRunner.menu(reader, "Push settings");
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(PushPreferencesActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PushPreferencesActivity.class, intent).setup().get();
    }

    @Test
    public void categoriesAndNotificationSettingsAreSavedOnlyWithTheButton() throws Exception {
        File push = PushInboxTest.publish(folder.newFolder("push"), PushInboxTest.message("101", "Recall", "7", false));
        try (StubServer server = new StubServer(folder.newFolder("data"), "--push", push.getPath())) {
            ActivityController<? extends Activity> app = AppRunner.launch(null, AppRunner.licence());
            Activity settings = open(app.get());
            String screen = AppRunner.visibleText(settings);
            // Before anything is saved both categories read OFF, and their labels carry a "New"
            // prefix.
            assertTrue(screen, screen.contains("New Drug alerts\nOFF\nNew News\nOFF"));
            // The configured quiet time, 22:00 to 07:00, is the first one shown.
            CheckBox quiet = (CheckBox) settings.findViewById(R.id.quiet_time_enabled);
            assertTrue(quiet.isChecked());
            assertEquals(22, (int) ((TimePicker) settings.findViewById(R.id.start_time)).getCurrentHour());
            assertEquals(7, (int) ((TimePicker) settings.findViewById(R.id.end_time)).getCurrentHour());

            // Back leaves without saving.
            AppRunner.find(settings, "OFF").performClick();
            ((CheckBox) settings.findViewById(R.id.sound_enable)).setChecked(false);
            // Back is sent as a key-down event straight to the activity, which must finish without
            // storing the changes just made.
            settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(settings.isFinishing());
            // This preferences object is kept and read again after Update, so the later checks see
            // whatever was stored.
            PushPreferences preferences = PushManager.shared().getPreferences();
            assertTrue(preferences.isSoundEnabled());

            settings = open(app.get());
            // On the second opening the labels lose the "New" prefix, but both categories still
            // read OFF because Back saved nothing.
            assertTrue(AppRunner.visibleText(settings).contains("Drug alerts\nOFF\nNews\nOFF"));
            AppRunner.find(settings, "OFF").performClick();
            ((CheckBox) settings.findViewById(R.id.sound_enable)).setChecked(false);
            ((TimePicker) settings.findViewById(R.id.start_time)).setCurrentHour(23);
            // Switching a category on, sound off and the quiet-time start to 23 are the changes
            // that Update must store.
            AppRunner.find(settings, "Update").performClick();
            // Settling gives the save time to finish before the stored preferences are read.
            AppRunner.settle(4);
            assertTrue(!preferences.isSoundEnabled() && preferences.isVibrateEnabled() && preferences.isQuietTimeEnabled());
            assertEquals(23, preferences.getQuietTimeInterval()[0].getHours());
            // The server keeps the chosen categories under key "1" as a JSON array; only category
            // 7 was switched on, so the array reads ["7"].
            assertEquals("[\"7\"]", new JSONObject(new String(java.nio.file.Files.readAllBytes(
                    new File(server.data, "push_settings.json").toPath()), "UTF-8")).getJSONArray("1").toString());

            // The next download follows the categories.
            Thread.sleep(1100);
            // The push folder is republished with two messages, in categories 7 and 8.
            PushInboxTest.publish(push, PushInboxTest.message("301", "Alert", "7", false), PushInboxTest.message("302", "Meeting", "8", false));
            app.pause().resume(); // back from the preferences
            app.pause().resume();
            // Polls for up to 30 settle rounds until two messages are stored, so a slow download
            // does not fail the test, while one that never arrives still ends the loop.
            for (int i = 0; i < 30 && PushMessagingSQLiteHelper.getInstance().getAllMessages().size() < 2; i++) {
                AppRunner.settle(1);
            }
            // Both messages arrive, and 301 is the first one listed.
            assertEquals(2, PushMessagingSQLiteHelper.getInstance().getAllMessages().size());
            assertEquals("301", PushMessagingSQLiteHelper.getInstance().getAllMessages().get(0).id);
        }
    }
}
