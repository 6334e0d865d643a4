/*
 * Keeps one process-wide list of dialogs so all of them can be closed at once. Callers register a
 * dialog when it is shown and unregister it when it closes, and hideDialogs dismisses every dialog
 * still listed and then empties the list.
 */
package com.ralnotor.reader.ui.components;

import android.app.Dialog;

import java.util.ArrayList;

public class DialogManager {

    private DialogManager() {

    }

    /**
     * The holder class creates the single instance the first time any static method touches it.
     */
    private static class DialogManagerHolder {
        public static DialogManager manager = new DialogManager();
    }

    private ArrayList<Dialog> dialogs = new ArrayList<Dialog>();

    public static void registerDialog(Dialog dialog) {
        DialogManagerHolder.manager.dialogs.add(dialog);
    }

    public static void unregisterDialog(Dialog dialog) {
        DialogManagerHolder.manager.dialogs.remove(dialog);
    }

    public static void hideDialogs() {
        ArrayList<Dialog> list = DialogManagerHolder.manager.dialogs;
        for (Dialog d : list) {
            try {
                d.dismiss();
            } catch (Exception e) {
                // a dialog that can no longer be dismissed is skipped
            }
        }
        // The list is emptied even when some dismiss calls threw.
        list.clear();
    }
}
