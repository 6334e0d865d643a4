/*
 * Returns a fresh, unconfigured AlertDialog.Builder on each call; callers set title, buttons and
 * content themselves.
 */
package com.ralnotor.reader.views;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Builds the alert dialogs the app shows.
 */
public class AlertFactory {

    public static AlertDialog.Builder getFactory(Context context) {
        return new AlertDialog.Builder(context);
    }
}
