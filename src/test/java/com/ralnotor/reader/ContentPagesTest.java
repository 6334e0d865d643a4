/*
 * Drives the running app from a three-level table down to a leaf page, then checks what the page
 * and its bars show. Two helpers keep the steps short: bar finds the first shown view of a type in
 * the window, and press clicks a private button field read by reflection and then lets the app
 * settle. The single test runs in order, and each step starts from the screen the previous one
 * left. Moving or removing a step therefore changes what every later assertion sees.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;

import com.ralnotor.reader.views.ContextBar;
import com.ralnotor.reader.views.ContextBarView;
import com.ralnotor.reader.views.JumpToView;
import com.ralnotor.reader.views.TopBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** A hierarchy down to its page, the page's links, popups and picture, and the top and context bars over it. */
@RunWith(RobolectricTestRunner.class)
public class ContentPagesTest {

    /**
     * Only the first match is returned. If no view of the type is shown, get(0) throws and the
     * test fails at that step.
     */
    private static <T extends View> T bar(Activity activity, Class<T> type) {
        return AppRunner.shown(activity.getWindow().getDecorView(), type).get(0);
    }

    /**
     * The button is found by its private field name, so renaming that field breaks this helper at
     * run time, not at compile time. settle(10) lets the click's work finish before the next
     * assertion runs.
     */
    private static void press(Object owner, String button) throws InterruptedException {
        ((View) ReflectionHelpers.getField(owner, button)).performClick();
        AppRunner.settle(10);
    }

    @Test
    public void aTreeLeadsToAPageWithItsBars() throws Exception {
        Activity activity = AppRunner.launch(null, AppRunner.licence()).get();
        AppRunner.link(activity, "cgdb://id/3");
        AppRunner.assertShows(activity, "Conditions\nCardiology\nEndocrinology");
        AppRunner.tap(activity, "Cardiology");
        AppRunner.assertShows(activity, "Hypertension\nHeart failure");
        AppRunner.tap(activity, "Hypertension");
        // The leaf's fields under their names, with the table's title in the top bar.
        AppRunner.assertShows(activity, "Overview\n\nBlood pressure above the target");
        AppRunner.assertShows(activity, "Treatment\n\nStart with a thiazide");
        // The title comes from TopBarView's private titleView field through reflection, so this
        // check depends on that field's name.
        assertEquals("Conditions", ((android.widget.TextView) ReflectionHelpers.getField(bar(activity, TopBarView.class), "titleView")).getText().toString());

        press(bar(activity, TopBarView.class), "footnotesButton");
        AppRunner.assertShows(activity, "[dialog]\nFootnotes\nAdapted from the sample guidelines.\nDoses are for adults.");
        // Back closes the footnotes dialog, so the later clicks reach the activity's own window.
        ShadowDialog.getLatestDialog().onBackPressed();

        // The jump-to list holds the page's field names; one scrolls the page to its anchor.
        ContextBarView contextBar = bar(activity, ContextBarView.class);
        ContextBar titleBar = contextBar.getBar();
        // The title text colour against the bar's background colour must reach a ratio of at least
        // 4.5. The cast requires the bar's background to be a ColorDrawable.
        assertTrue(AppRunner.contrast(titleBar.getTitleView().getCurrentTextColor(), ((ColorDrawable) titleBar.getBackground()).getColor()) >= 4.5);
        contextBar.getBar().getJumpToButton().performClick();
        AppRunner.settle(10);
        WebView jumpTo = bar(activity, JumpToView.class).getWebView();
        // The jump-to entries are read from the HTML last loaded into the list's WebView, not from
        // the visible screen.
        String anchors = shadowOf(jumpTo).getLastLoadDataWithBaseURL().data;
        assertTrue(anchors, anchors.matches("(?s).*href=\"\\d+\">Overview.*href=\"\\d+\">Treatment.*"));
        // Keeps only the number in the Treatment link's href. For example, href="2">Treatment
        // leaves "2".
        String treatment = anchors.replaceAll("(?s).*href=\"(\\d+)\">Treatment.*", "$1");
        WebView page = AppRunner.webView(activity);
        // Calls the list's WebViewClient directly, as a tap on that link would. The page should
        // then scroll by loading a javascript: URL that sets its location hash to the same number.
        shadowOf(jumpTo).getWebViewClient().shouldOverrideUrlLoading(jumpTo, treatment);
        AppRunner.settle(5);
        assertEquals("javascript:window.location.hash=" + treatment, shadowOf(page).getLastLoadedUrl());

        // A tap on the bar opens the breadcrumb trail; a row of it opens that level.
        bar(activity, TopBarView.class).performClick();
        AppRunner.settle(10);
        AppRunner.tap(activity, "Cardiology");
        AppRunner.assertShows(activity, "Hypertension\nHeart failure");

        // The bookmark button offers the page under its title; the logo goes home.
        AppRunner.tap(activity, "Hypertension");
        // Hypertension was just reopened, so the bookmark dialog must offer this leaf's title.
        bar(activity, ContextBarView.class).getBar().getBookmarkButton().performClick();
        AppRunner.assertShows(activity, "[dialog]\nAdd bookmark\nHypertension\nSave");
        ShadowDialog.getLatestDialog().onBackPressed();
        // logoView is another private field of the top bar, clicked through the same reflection
        // helper.
        press(bar(activity, TopBarView.class), "logoView");
        AppRunner.assertShows(activity, "Welcome to the medical practice reference.");
    }
}
