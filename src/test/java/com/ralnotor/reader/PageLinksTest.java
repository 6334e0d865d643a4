/*
 * Follows each kind of link a page can hold: a popup by uid, a picture from the binaries database,
 * a vertex id with an anchor, and links serialized in Base64. openHypertension returns to the same
 * leaf page before each link is cut from its HTML.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.TextView;

import com.ralnotor.reader.views.TopBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;

/** A page's links: a popup, a picture from the binaries database, a vertex id with an anchor and a link in Base64. */
@RunWith(RobolectricTestRunner.class)
public class PageLinksTest {

    /**
     * Going Home first means each call starts from the same page and ends with the leaf shown.
     */
    private static void openHypertension(Activity activity) throws InterruptedException {
        AppRunner.menu(activity, "Home");
        AppRunner.link(activity, "cgdb://id/3");
        AppRunner.tap(activity, "Cardiology");
        AppRunner.tap(activity, "Hypertension");
        AppRunner.assertShows(activity, "Blood pressure above the target");
    }

    @Test
    public void aPageLinksToPopupsPicturesAndOtherPages() throws Exception {
        Activity activity = AppRunner.launch(null, AppRunner.licence()).get();
        openHypertension(activity);
        // A uid link opens a popup dialog over the page rather than a new page.
        AppRunner.link(activity, "cgdb://uid/501");
        AppRunner.assertShows(activity, "[dialog]\nFootnotes\nTarget: below 130/80 mmHg.");
        ShadowDialog.getLatestDialog().onBackPressed();

        AppRunner.link(activity, "cgdb://uid/600");
        // The picture is embedded through a content: URI, and the top bar takes that table's
        // title.
        assertTrue(AppRunner.page(activity).contains("<img src='content://com.ralnotor.reader.mpr/2'"));
        assertEquals("Figures", ((TextView) ReflectionHelpers.getField(AppRunner.shown(activity.getWindow().getDecorView(), TopBarView.class).get(0), "titleView")).getText().toString());
        // Reading the same URI through the ContentResolver checks that the provider returns a
        // decodable 48 by 24 image.
        try (InputStream image = activity.getContentResolver().openInputStream(Uri.parse("content://com.ralnotor.reader.mpr/2"))) {
            Bitmap picture = BitmapFactory.decodeStream(image);
            assertEquals(48, picture.getWidth());
            assertEquals(24, picture.getHeight());
        }

        // A vertex id with an anchor, and a serialized link in Base64.
        openHypertension(activity);
        // The href carries both parts as digits#digits. Both are kept, so the link names a page
        // and an anchor on it.
        String anchored = AppRunner.page(activity).replaceAll("(?s).*href='(\\d+#\\d+)'>diabetes treatment.*", "$1");
        AppRunner.link(activity, anchored);
        AppRunner.assertShows(activity, "Raised blood glucose.");
        // The opened page must hold a named anchor equal to the part after '#'.
        assertTrue(AppRunner.page(activity).contains("<a name='" + anchored.replaceAll(".*#", "") + "'>"));
        openHypertension(activity);
        // The character class admits the URL-safe Base64 letters and padding, so the whole
        // serialized link is passed as text.
        AppRunner.link(activity, AppRunner.page(activity).replaceAll("(?s).*href='([A-Za-z0-9_=-]+)'>abbreviations.*", "$1"));
        AppRunner.assertShows(activity, "BP\nHR\nMI\nBlood pressure");
        // A serialized link whose Base64 has the alphabet's last two characters.
        openHypertension(activity);
        AppRunner.link(activity, AppRunner.page(activity).replaceAll("(?s).*href='([A-Za-z0-9_=-]+)'>creatinine clearance.*", "$1"));
        AppRunner.assertShows(activity, "Serum creatinine");
    }
}
