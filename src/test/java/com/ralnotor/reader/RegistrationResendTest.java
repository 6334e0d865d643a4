/*
 * Runs two app starts against two StubServers. The first server, started with a different product
 * id, refuses the registration and keeps no accounts, and the activity is then torn down. On the
 * second start, against a normal server, the app must post the kept registration by itself, so the
 * account appears there without the form being filled again.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A registration the server did not take is sent again when the app next starts. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationResendTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aRefusedRegistrationIsPostedAgainOnTheNextStart() throws Exception {
        ActivityController<? extends Activity> app;
        try (StubServer refusing = new StubServer(folder.newFolder(), "--product-id", "999")) {
            // No licence is passed, so the app starts unregistered and offers Register.
            app = AppRunner.launch(null, null);
            AppRunner.tap(app.get(), "Register");
            AppRunner.type("di@example.com", "secret1", "Di", "Fo");
            AppRunner.tap(app.get(), "Register");
            assertTrue(AppRunner.shows(app.get(), "The server could not complete the request."));
            assertTrue(refusing.accounts().equals("{}"));
        }
        // Destroying the first activity after the refusing server closes makes the next launch a
        // fresh start.
        app.pause().stop().destroy();

        try (StubServer server = new StubServer(folder.newFolder())) {
            Activity activity = AppRunner.launch(null, null).get();
            String screen = AppRunner.waitFor(activity, "No subscription was found for this account.");
            assertTrue(screen, screen.contains("No subscription was found for this account."));
            assertTrue(new JSONObject(server.accounts()).has("di@example.com"));
        }
    }
}
