/*
 * Launches with a stored licence and no start link, then reads the visible text once. The screen
 * must start with the database's home title, hold its welcome line and show no dialog over it.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A start with a stored licence opens the content database at its default page. */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    @Test
    public void licensedStartShowsTheHomePageFromTheDatabase() throws Exception {
        Activity activity = AppRunner.launch(null, AppRunner.licence()).get();
        String screen = AppRunner.visibleText(activity);
        assertTrue(screen, screen.startsWith("MPR Home\n"));
        assertTrue(screen, screen.contains("Welcome to the medical practice reference."));
        // visibleText marks dialog text with "[dialog]", so its absence means no prompt opened
        // over the home page.
        assertFalse(screen, screen.contains("[dialog]"));
    }
}
