/*
 * Adds nothing to android.app.Dialog; only the type sets these dialogs apart.
 */
package com.ralnotor.reader.views;

import android.content.Context;

/**
 * The app's own dialogs, which DialogManager registers and HTMLController dismisses.
 */
public class Dialog extends android.app.Dialog {

    public Dialog(Context context) {
        super(context);
    }
}
