/*
 * Opens three tables by their cgdb id links and checks the list and text panel as entries are
 * tapped, typed or switched between lists. Typing goes into the first EditText shown, and each
 * Home before a link makes the next table open from the home page.
 */
package com.ralnotor.reader;

import android.app.Activity;
import android.widget.EditText;

import com.ralnotor.reader.views.ContextBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Definitions (abbreviations) and a dual list of generic and trade names: each shows its first entry's text, then the one tapped or typed. */
@RunWith(RobolectricTestRunner.class)
public class DefinitionsTest {

    @Test
    public void definitionsAndNamesShowTheTextOfTheirEntries() throws Exception {
        Activity activity = AppRunner.launch(null, AppRunner.licence()).get();
        AppRunner.link(activity, "cgdb://id/7");
        AppRunner.assertShows(activity, "BP\nHR\nMI\nBlood pressure");
        AppRunner.tap(activity, "HR");
        AppRunner.assertShows(activity, "MI\nHeart rate");
        // Lower-case "mi" still selects MI, so the typed text is matched without regard to case.
        AppRunner.shown(activity.getWindow().getDecorView(), EditText.class).get(0).setText("mi");
        AppRunner.assertShows(activity, "MI\nMyocardial infarction");
        // A second definitions table shows its own list; without the binary search hint it is searched in order, in any case.
        AppRunner.menu(activity, "Home");
        // This table has no binary search hint, so the typed entry must still be found when the
        // list is scanned in order.
        AppRunner.link(activity, "cgdb://id/10");
        AppRunner.assertShows(activity, "HAV\nHBV\nHepatitis A virus");
        AppRunner.shown(activity.getWindow().getDecorView(), EditText.class).get(0).setText("HBV");
        AppRunner.assertShows(activity, "HBV\nHepatitis B virus");

        AppRunner.menu(activity, "Home");
        AppRunner.link(activity, "cgdb://id/8");
        // Before any tap, the dual list shows the generic names and the first entry's text,
        // amlodipine's.
        AppRunner.assertShows(activity, "Generic\nTrade\nGo\namlodipine\nmetformin\nAmlodipine: a calcium channel blocker.");
        AppRunner.tap(activity, "metformin");
        AppRunner.assertShows(activity, "metformin\nMetformin: a biguanide.");
        AppRunner.tap(activity, "Trade");
        // Switching to Trade keeps showing the text of the entry last chosen, metformin's, until a
        // trade name is tapped.
        AppRunner.assertShows(activity, "Glucophage\nNorvasc\nMetformin: a biguanide.");
        AppRunner.tap(activity, "Norvasc");
        AppRunner.assertShows(activity, "Norvasc\nAmlodipine: a calcium channel blocker.");
        AppRunner.tap(activity, "Glucophage");
        // Glucophage leads to the same text as the generic metformin entry.
        AppRunner.assertShows(activity, "Norvasc\nMetformin: a biguanide.");

        // The trade list is bookmarked under its table.
        AppRunner.shown(activity.getWindow().getDecorView(), ContextBarView.class).get(0).getBar().getBookmarkButton().performClick();
        AppRunner.assertShows(activity, "[dialog]\nAdd bookmark\nDrug names\nSave");
        ShadowDialog.getLatestDialog().onBackPressed();
        // Back on the generic list, its first entry's text shows again.
        AppRunner.tap(activity, "Generic");
        // Returning to Generic resets the text to the first generic entry's, not to the one last
        // chosen.
        AppRunner.assertShows(activity, "metformin\nAmlodipine: a calcium channel blocker.");
    }
}
