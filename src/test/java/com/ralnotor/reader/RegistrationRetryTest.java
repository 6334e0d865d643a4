/*
 * Registers one email on the StubServer directly, then uses the form to register a different email
 * and afterwards the taken one. The second attempt must open the retry view. Its Reset password
 * button starts a view of the server's reset page, and Try again returns to the form. Log in then
 * switches to the login view for the last email, and Cancel finishes the activity.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Registering an email the sign-in service already holds opens the retry view. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationRetryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aTakenEmailOffersTryAgainLoginAndPasswordReset() throws Exception {
        try (StubServer server = new StubServer(folder.getRoot())) {
            // The account is made through the server's register endpoint and not through the app,
            // so the app holds no record of it.
            assertEquals(200, server.post("/account/register", "{\"request\":{\"email\":\"bo@example.com\","
                    + "\"password\":\"first1\",\"first_name\":\"Bo\",\"last_name\":\"Ek\",\"product_id\":101}}"));
            Activity activity = AppRunner.launch(null, null).get();
            // Another person registers first and gets no subscription; the login view shows that person.
            AppRunner.tap(activity, "Register");
            AppRunner.type("al@example.com", "first1", "Al", "Ek");
            AppRunner.tap(activity, "Register");
            AppRunner.tap(activity, "Try again");
            // The login view shows the email that was just registered.
            AppRunner.assertShows(activity, "al@example.com");
            AppRunner.tap(activity, "Register");
            AppRunner.type("bo@example.com", "second2", "Bo", "Ek");
            AppRunner.tap(activity, "Register");
            assertTrue(AppRunner.shows(activity, "An account with this email address already exists."));

            AppRunner.tap(activity, "Reset password");
            Intent reset = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, reset.getAction());
            assertEquals("http://127.0.0.1:18080/account/password_reset", reset.getDataString());

            AppRunner.tap(activity, "Try again");
            assertTrue(AppRunner.shows(activity, "I am a medical professional"));
            AppRunner.tap(activity, "Register");
            AppRunner.tap(activity, "Log in");
            String screen = AppRunner.visibleText(activity);
            // The login view now shows the taken email, not the earlier one, and no registration
            // fields.
            assertTrue(screen, screen.contains("bo@example.com") && !screen.contains("al@example.com") && !screen.contains("First name"));

            AppRunner.tap(activity, "Cancel");
            assertTrue(activity.isFinishing());
        }
    }
}
