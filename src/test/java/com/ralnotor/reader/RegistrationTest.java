/*
 * Fills the registration form step by step with invalid entries, checking each validation message,
 * then fills the professional fields and a date of birth. The account that the StubServer then
 * stores must hold the typed values and the ids that the chosen spinner positions map to. The
 * select helper finds the spinners through the root view of the form, so it only works while the
 * form is shown.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A fresh start registers through the professional form; the sign-in stand-in grants no subscription. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void professionalRegistrationIsCheckedSentAndKept() throws Exception {
        try (StubServer server = new StubServer(folder.getRoot())) {
            ActivityController<? extends Activity> app = AppRunner.launch(null, null);
            Activity activity = app.get();
            AppRunner.assertShows(activity, "Please log in or register.");
            AppRunner.tap(activity, "Register");

            // The open registration view comes back after a pause.
            app.pause();
            app.resume();
            // Settling lets the resumed activity redraw before the form is checked.
            AppRunner.settle(10);
            AppRunner.assertShows(activity, "I am a medical professional");

            // An email without "@" fails first. type fills the form's fields in order, and a null
            // skips a field, which the later calls rely on.
            AppRunner.type("ann.example.com", "secret1", "Ann", "Lee");
            AppRunner.tap(activity, "Register");
            AppRunner.assertShows(activity, "Please enter a valid email address.");
            AppRunner.tap(activity, "OK");
            AppRunner.type("ann@example.com", "abc");
            AppRunner.tap(activity, "Register");
            AppRunner.assertShows(activity, "Passwords must be alphanumeric");
            AppRunner.tap(activity, "OK");
            // A blank third field brings the required-fields message.
            AppRunner.type(null, "secret1", "");
            AppRunner.tap(activity, "Register");
            AppRunner.assertShows(activity, "Please provide information for all required fields");
            AppRunner.tap(activity, "OK");

            AppRunner.type(null, null, "Ann");
            // Ticking the professional box adds more required fields, so the same message returns
            // until the spinners are chosen.
            AppRunner.tap(activity, "I am a medical professional");
            AppRunner.tap(activity, "Register");
            AppRunner.assertShows(activity, "Please provide information for all required fields");
            AppRunner.tap(activity, "OK");
            select(activity, R.id.mpr_profession, 1);
            select(activity, R.id.mpr_primary_specialty, 5);
            select(activity, R.id.mpr_secondary_specialty, 3);
            // Graduation year position 31 yields the current year minus 10, as the check below
            // expects.
            select(activity, R.id.mpr_graduation_year, 31);
            AppRunner.tap(activity, "Date of birth");
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // The month is zero-based, so 4 is May and the date is sent as 1980-05-06.
            picker.updateDate(1980, 4, 6);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppRunner.settle(2);
            AppRunner.tap(activity, "Register");

            AppRunner.assertShows(activity, "No subscription was found for this account.");
            JSONObject account = new JSONObject(server.accounts()).getJSONObject("ann@example.com");
            assertEquals("secret1", account.getString("password"));
            assertEquals("Lee", account.getString("last_name"));
            JSONObject extra = account.getJSONObject("extra_parameters");
            assertEquals(448, extra.getInt("profession_id"));
            assertEquals("424,1280", extra.getString("specialty_ids"));
            assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 10, extra.getInt("graduation_year"));
            assertEquals("1980-05-06", extra.getString("date_of_birth"));
        }
    }

    /**
     * Looks the spinner up under the root view of the professional checkbox, so it reaches any
     * field of the shown form.
     */
    private static void select(Activity activity, int id, int position) {
        ((Spinner) AppRunner.find(activity, "I am a medical professional").getRootView().findViewById(id)).setSelection(position);
    }
}
