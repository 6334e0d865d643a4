/*
 * Opens the interactions screen by its reader link and builds its drug list through the picker
 * dialog. The list persists between visits: going back through the Interactions menu shows the
 * drugs chosen earlier until Clear All empties it. The search helper finds the text field in the
 * latest dialog, so it works only while the picker is open.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Drug interactions: drugs added through the picker, removed and cleared, their interactions and an interaction's page. */
@RunWith(RobolectricTestRunner.class)
public class InteractionsTest {

    /**
     * Looks only in the most recent dialog's window, so call it after Add has opened the picker.
     */
    private static EditText search(Activity activity) {
        return AppRunner.shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).get(0);
    }

    @Test
    public void drugsArePickedAndTheirInteractionsShown() throws Exception {
        Activity activity = AppRunner.launch(null, AppRunner.licence()).get();
        AppRunner.link(activity, "reader://interactions");
        AppRunner.assertShows(activity, "Tap on the 'Add' button");
        AppRunner.tap(activity, "Add");
        // The picker lists every drug, in name order.
        AppRunner.assertShows(activity, "[dialog]\nDrug(s) Interactions\nCancel\nAmiodarone\nClarithromycin\nSimvastatin\nWarfarin");
        AppRunner.tap(activity, "Simvastatin");
        AppRunner.assertShows(activity, "Clear All\nView Interactions\nAdd\nSimvastatin");

        // One drug: everything it interacts with, by class; a tap opens the interaction's page.
        AppRunner.tap(activity, "View Interactions");
        // With one drug, each drug it interacts with is listed under its class heading.
        AppRunner.assertShows(activity, "Simvastatin VS. \n\nClass 1: avoid the combination\n\nClarithromycin\n\nClass 2: monitor the patient\n\nAmiodarone");
        // The target of the Clarithromycin link is cut from the page HTML: replaceAll keeps only
        // the text inside HREF='...' that comes before that name.
        AppRunner.link(activity, AppRunner.page(activity).replaceAll("(?s).*HREF='([^']*)'>Clarithromycin.*", "$1"));
        AppRunner.assertShows(activity, "Class 1: Almost always contraindicated\n\nEffect: Raised simvastatin levels with a risk of myopathy."
                + "\n\nMechanism: CYP3A4 inhibition.\n\nManagement: Avoid; stop simvastatin during the course.");
        AppRunner.assertShows(activity, "Simvastatin vs. Clarithromycin");

        // Typing and the keyboard's Go add the drug found; a tap on a listed drug removes it.
        AppRunner.menu(activity, "Interactions");
        AppRunner.tap(activity, "Add");
        search(activity).setText("war");
        // Go adds the drug matching the typed prefix without a tap on its row. Settling lets the
        // dialog close before Add opens it again.
        search(activity).onEditorAction(EditorInfo.IME_ACTION_GO);
        AppRunner.settle(4);
        AppRunner.tap(activity, "Add");
        search(activity).setText("clar");
        search(activity).onEditorAction(EditorInfo.IME_ACTION_GO);
        // Drugs are appended in the order they were added.
        AppRunner.assertShows(activity, "Add\nSimvastatin\nWarfarin\nClarithromycin");
        AppRunner.tap(activity, "Warfarin");
        AppRunner.assertShows(activity, "Add\nSimvastatin\nClarithromycin");

        // Between the drugs listed, only their interactions with each other.
        AppRunner.tap(activity, "View Interactions");
        // With two drugs listed, only the interaction between them is shown.
        AppRunner.assertShows(activity, "Interaction Search Result\nClass 1: avoid the combination\n\nSimvastatin vs. Clarithromycin");
        // Amiodarone interacts with simvastatin but is not in the list, so it must not appear.
        assertTrue(!AppRunner.visibleText(activity).contains("Amiodarone"));

        // Clear All brings the instructions back.
        AppRunner.menu(activity, "Interactions");
        AppRunner.tap(activity, "Clear All");
        AppRunner.assertShows(activity, "Tap on the 'Add' button");
    }
}
