/*
 * Walks a bookmark through its life on the content pages: it is added from a page link, then
 * listed, opened, renamed and deleted, each step checked in the page or the dialog that follows.
 * Each step drives the app through the page links its web view client gets, the menu and dialog
 * taps.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bookmarks: added on a page, listed, opened, renamed and deleted. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    @Test
    public void aBookmarkIsAddedListedOpenedEditedAndDeleted() throws Exception {
        // The start link opens the ABOUT bookmark, and the licence lets the content show.
        Activity activity = AppRunner.launch("cgdb://bookmark/ABOUT", AppRunner.licence()).get();
        AppRunner.link(activity, "reader://add_bookmark");
        // The dialog offers the page's title, About, as the name before typing replaces it.
        assertTrue(AppRunner.shows(activity, "[dialog]\nAdd bookmark\nAbout\nSave"));
        AppRunner.type("About the reader");
        AppRunner.tap(activity, "Save");

        AppRunner.menu(activity, "Home");
        AppRunner.menu(activity, "Bookmarks");
        assertTrue(AppRunner.page(activity).contains("About the reader"));
        // The list's links name the new bookmark by uid 2; jump opens its page.
        AppRunner.link(activity, "jump_uid_2");
        assertTrue(AppRunner.shows(activity, "This reference is a sample"));

        AppRunner.menu(activity, "Bookmarks");
        AppRunner.link(activity, "edit_uid_2");
        assertTrue(AppRunner.shows(activity, "Edit bookmark"));
        AppRunner.type("Reader notes");
        AppRunner.tap(activity, "Save");
        assertTrue(AppRunner.page(activity), AppRunner.page(activity).contains("Reader notes"));

        // The deletion is checked in the list at once, then again on a freshly opened list, which
        // must be empty.
        AppRunner.link(activity, "delete_uid_2");
        assertTrue(AppRunner.shows(activity, "Delete the bookmark?"));
        AppRunner.tap(activity, "Yes");
        assertTrue(!AppRunner.page(activity).contains("Reader notes"));
        AppRunner.menu(activity, "Bookmarks");
        assertTrue(AppRunner.shows(activity, "No bookmarks have been created yet."));
    }
}
