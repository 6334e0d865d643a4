/*
 * Moves between pages by a start link, links, the menu, Back and History, then checks where
 * outside links go. All steps share one activity and its history, so each check depends on the
 * pages visited before it.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A start link, links, Back through History, the History dialog, the options menu and outside links. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void pagesAreOpenedByLinkAndMenuAndLeftThroughHistory() throws Exception {
        // The start link given to launch opens the About bookmark instead of the home page.
        Activity activity = AppRunner.launch("cgdb://bookmark/ABOUT", AppRunner.licence()).get();
        assertTrue(AppRunner.shows(activity, "This reference is a sample"));
        AppRunner.menu(activity, "Home");
        assertTrue(AppRunner.shows(activity, "Welcome to the medical practice reference."));
        AppRunner.link(activity, "cgdb://bookmark/ABOUT");
        assertTrue(AppRunner.shows(activity, "This reference is a sample"));
        AppRunner.back(activity);
        assertTrue(AppRunner.shows(activity, "Welcome to the medical practice reference."));

        AppRunner.menu(activity, "History");
        // Every visit is kept, the About page twice, in this order.
        assertTrue(AppRunner.shows(activity, "[dialog]\nHistory\nAbout\nMPR Home\nAbout"));
        AppRunner.tap(activity, "About");
        assertTrue(AppRunner.shows(activity, "This reference is a sample"));

        // The menu holds the tabs whose links resolve, in their order.
        Menu menu = AppRunner.menu(activity);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        // The exact titles and their order are compared, so any added or dropped tab changes this
        // line.
        assertEquals("[Home, Index, Bookmarks, History, Interactions, Account, Inbox, Push settings, Check for updates]", titles.toString());
        AppRunner.menu(activity, "Account");
        assertTrue(AppRunner.shows(activity, "Check for updates"));

        // From a page, a link matching remote_content opens in the app; any other goes out.
        AppRunner.menu(activity, "Home");
        // This address does not match remote_content, so it must go out as an ACTION_VIEW intent.
        AppRunner.link(activity, "http://127.0.0.1:18080/elsewhere");
        Intent out = shadowOf(activity).getNextStartedActivity();
        // Other activities may have been started earlier, so intents are skipped until the first
        // VIEW one. If none is found, out is null and the next line fails.
        while (out != null && !Intent.ACTION_VIEW.equals(out.getAction())) {
            out = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals("http://127.0.0.1:18080/elsewhere", out.getDataString());
        // This address matches remote_content, so it is loaded into the app's own WebView.
        AppRunner.link(activity, "http://127.0.0.1:18080/content/news.html");
        assertEquals("http://127.0.0.1:18080/content/news.html", shadowOf(AppRunner.webView(activity)).getLastLoadedUrl());

        // Each History row opens its own page, also after a jump that replaces the last entry.
        AppRunner.menu(activity, "Home");
        AppRunner.link(activity, "cgdb://bookmark/ABOUT");
        AppRunner.menu(activity, "Home");
        AppRunner.link(activity, "cgdb://id/9");
        AppRunner.menu(activity, "Index");
        // Opening an index entry here is the jump that replaces the last History entry.
        AppRunner.tap(activity, "Metformin");
        AppRunner.menu(activity, "History");
        // The About row must still open About after the replacement, not a neighbouring page.
        AppRunner.tap(activity, "About");
        assertTrue(AppRunner.shows(activity, "This reference is a sample"));
    }
}
