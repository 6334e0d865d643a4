/*
 * Stores a registration and licence under another product's registration key before launch, then
 * opens the account page and expects that email to appear with no dialog. Nothing is registered in
 * this app itself, so the email can only come from the stored record.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A registration a sibling product stored is taken over when the app's registration database is made. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationImportTest {

    @Test
    public void aSiblingProductsRegistrationAndLicenceAreImported() throws Exception {
        AppRunner.storeRegistration("mpr_drugs-Registration", "eve@example.com", AppRunner.licence());

        Activity activity = AppRunner.launch("reader://account", null).get();
        String screen = AppRunner.visibleText(activity);
        assertTrue(screen, screen.contains("eve@example.com"));
        // No dialog shows, so the licence was taken over along with the email.
        assertFalse(screen, screen.contains("[dialog]"));
    }
}
