/*
 * Starts the app once as a command: it launches through AppRunner, then writes a screenshot and
 * prints the visible text between marker lines, so the result can be read without a device.
 */
package com.ralnotor.reader;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): opens the app through its launcher intent, lets it run, then
 * prints the screen's visible text and writes target/screen.png. -Dstart.link=LINK passes the
 * app's start link; -Dstart.licence=true first stores a login's registration and licence row as a test does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean is true only when the property reads "true", in any case.
        String licence = Boolean.getBoolean("start.licence") ? AppRunner.licence() : null;
        // An unset or empty property launches without a start link.
        String link = System.getProperty("start.link", "");
        Activity activity = AppRunner.launch(link.isEmpty() ? null : link, licence).get();
        // The path is relative to the directory the tests run in.
        File png = new File("target/screen.png");
        AppRunner.screenshot(activity, png);
        System.out.println("===== screen =====");
        System.out.print(AppRunner.visibleText(activity));
        System.out.println("===== " + png.getAbsolutePath() + " =====");
    }
}
