/*
 * Opens the index in the two ways the app offers, the search key and a search request, and opens
 * entries from it by typed text, Go and taps. Each part goes back through the menu first, so it
 * starts from a known screen.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The index: the search key and search request open it, typing finds an entry, Go and taps open entries. */
@RunWith(RobolectricTestRunner.class)
public class IndexTest {

    @Test
    public void theIndexIsSearchedAndItsEntriesOpened() throws Exception {
        Activity activity = AppRunner.launch(null, AppRunner.licence()).get();
        // The search key is passed straight to onKeyDown, as a hardware key press would be, and
        // settle gives the index time to load.
        activity.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        AppRunner.settle(4);
        AppRunner.assertShows(activity, "Drug index\nGo\nAmlodipine\nAtorvastatin\nMetformin\nSimvastatin");

        // Typing keeps the index and its text; Go opens the entry found, its fields under the table's field names.
        EditText search = AppRunner.shown(activity.getWindow().getDecorView(), EditText.class).get(0);
        search.setText("MET");
        AppRunner.settle(4);
        // The typed text must survive the index updating, not be cleared or replaced.
        assertEquals("MET", search.getText().toString());
        // IME_ACTION_GO is the keyboard's Go. It opens the entry the typing found, Metformin here.
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
        AppRunner.settle(10);
        AppRunner.assertShows(activity, "Class\n\nBiguanide\n\nUse\n\nType 2 diabetes");

        // The search request opens the INDEX bookmark; an entry with a link opens its target.
        AppRunner.menu(activity, "Home");
        // onSearchRequested must open the same index as the search key.
        activity.onSearchRequested();
        AppRunner.settle(4);
        AppRunner.tap(activity, "Atorvastatin");
        AppRunner.assertShows(activity, "Statins compared\nDrugs\nProperties");

        // The Go button opens the entry that typing highlighted.
        AppRunner.menu(activity, "Index");
        search = AppRunner.shown(activity.getWindow().getDecorView(), EditText.class).get(0);
        // "si" matches only Simvastatin among the listed entries, so Go opens that one without a
        // tap on its row.
        search.setText("si");
        AppRunner.settle(4);
        AppRunner.tap(activity, "Go");
        AppRunner.assertShows(activity, "Statin\n\nUse\n\nRaised cholesterol");
    }
}
