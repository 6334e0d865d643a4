/*
 * Drives the account screen through AppRunner. The first test opens the screen with a licence
 * while a StubServer runs. The second stores a registration whose subscription has expired, checks
 * the dates shown, then logs out and verifies that the registration table was emptied.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The account screen of a paid subscription product, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aSubscriberSeesTheLoginOnTheAccountScreenAndChecksForUpdates() throws Exception {
        // try-with-resources shuts the server down even when an assertion fails.
        try (StubServer server = new StubServer(folder.getRoot())) {
            Activity activity = AppRunner.launch("reader://account", AppRunner.licence()).get();
            String screen = AppRunner.visibleText(activity);
            assertTrue(screen, screen.contains("reader@example.com") && screen.contains("Log out"));
            AppRunner.tap(activity, "Check for updates");
            AppRunner.assertShows(activity, "Your content is up to date.");
        }
    }

    @Test
    public void accountShowsTheSubscriptionAndLogOutClearsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The product as a paid subscription: its settings come with an update, as the content delivery sends them.
        AppRunner.writeSettings(new File(context.getFilesDir(), "RALNOTOR/mpr/update"), "reader.json",
                AppRunner.settings("reader.json").put("type", "Paid Subscription").put("distribution", "Web"));
        // day is a long, so 400 * day, 34,560,000,000 ms, does not overflow int.
        long day = 24L * 3600 * 1000;
        Date start = new Date(System.currentTimeMillis() - 400 * day);
        // Started 400 days ago with 365 days, the subscription ended 35 days ago, which agrees
        // with is_expired true.
        String licence = "{\"response\":{\"subscription_id\":1,\"start_date\":\"" + new SimpleDateFormat("yyyy-MM-dd").format(start)
                + "\",\"num_days\":365,\"is_expired\":true}}";
        AppRunner.storeRegistration("mpr-Registration", "fay@example.com", licence);

        // No licence is passed, because the registration stored above supplies it.
        Activity activity = AppRunner.launch("reader://account", null).get();
        String screen = AppRunner.visibleText(activity);
        assertTrue(screen, screen.contains("fay@example.com"));
        // The start date is expected in the default locale, with the full month name.
        assertTrue(screen, screen.contains("Started\n" + new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault()).format(start)));
        assertTrue(screen, screen.contains("Expires\nExpired"));
        assertTrue(screen, screen.contains("Last update"));

        AppRunner.tap(activity, "Log out");
        assertTrue(AppRunner.visibleText(activity).contains("Do you want to log out?"));
        AppRunner.tap(activity, "Yes");
        screen = AppRunner.visibleText(activity);
        // After logging out, the login dialog asks for an email again.
        assertTrue(screen, screen.contains("[dialog]\nEmail"));
        SQLiteDatabase registration = SQLiteDatabase.openDatabase(context.getDatabasePath("mpr-Registration").getPath(), null, 0);
        try (Cursor rows = registration.rawQuery("SELECT * FROM USER_REGISTRATION_DATA", null)) {
            assertEquals(0, rows.getCount());
        }
        registration.close();
    }
}
