/*
 * Registers an account on the local server, then logs in through the app's login screen with
 * details that are first wrong and then right. logIn types the email and password, taps Log in and
 * waits for the expected answer. Each refusal is followed by "Try again" to get back to the form.
 * The account exists but holds no subscription, so even the right details end on that message.
 * Cancelling then ends the app.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.TelephonyManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Logging in through LoginView against the sign-in stand-in, which grants no subscription. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The screen text is passed as the assertion message, so a failure shows what was seen instead
     * of the answer.
     */
    private static void logIn(Activity activity, String email, String password, String answer) throws Exception {
        AppRunner.type(email, password);
        AppRunner.tap(activity, "Log in");
        String screen = AppRunner.waitFor(activity, answer);
        assertTrue(screen, screen.contains(answer));
    }

    @Test
    public void unknownEmailAndWrongPasswordAreRefusedAndTheRightOneFindsNoSubscription() throws Exception {
        try (StubServer server = new StubServer(folder.getRoot())) {
            // A 200 reply means the account exists on the server before the app starts.
            assertEquals(200, server.post("/account/register", "{\"request\":{\"email\":\"cy@example.com\","
                    + "\"password\":\"right1\",\"first_name\":\"Cy\",\"last_name\":\"Do\",\"product_id\":101}}"));
            // Launching without a licence opens the login prompt, and the first tap opens the
            // form.
            Activity activity = AppRunner.launch(null, null).get();
            AppRunner.tap(activity, "Log in");
            logIn(activity, "nobody@example.com", "right1", "The email or password is not correct.");
            AppRunner.tap(activity, "Try again");
            logIn(activity, "cy@example.com", "wrong1", "The email or password is not correct.");
            AppRunner.tap(activity, "Try again");
            // A device without telephony has no id and logs in all the same.
            shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId(null);
            logIn(activity, "cy@example.com", "right1", "No subscription was found for this account.");

            // Login is required: leaving without a licence ends the app.
            assertFalse(activity.isFinishing());
            AppRunner.tap(activity, "Cancel");
            // Cancel without a licence finishes the activity and explains why in a toast.
            assertTrue(activity.isFinishing());
            assertEquals("Please log in or register to use this product.", ShadowToast.getTextOfLatestToast());
        }
    }
}
