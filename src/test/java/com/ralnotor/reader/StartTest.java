/*
 * Launches the app with both launch arguments null, so no licence is passed. It then checks that
 * the first screen is the log-in or register dialog, with its lines in this order and no welcome
 * text behind it.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A fresh start: the subscription check stands before the content. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshStartShowsTheRegistrationScreen() throws Exception {
        Activity activity = AppRunner.launch(null, null).get();
        String screen = AppRunner.visibleText(activity);
        assertTrue(screen, screen.contains("[dialog]\nPlease log in or register.\nLog in\nRegister\nCancel"));
        assertTrue(screen, !screen.contains("Welcome"));
    }
}
