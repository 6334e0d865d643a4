/*
 * Works three calculator pages without running their script: a tap on Calculate is seen only as
 * the gather() URL it loads, and the test then calls the page's "calc" bridge with the form data
 * that gather() would send. The answers come back as javascript: URLs, which scripts() collects by
 * running the main looper one task at a time. The field ids are read from the page's HTML, so the
 * test does not depend on how the content numbers its fields. One test covers fields, errors,
 * dialogs, links, a report page and the date picker in order, on one launch.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Calculators: fields, Calculate with results in the page or on a report page, an entry out of range, the Info and
 * Ref. range dialogs, the date picker and a web link. The page's script does not run here: what its gather() would
 * send is handed to the bridge the page calls.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculatorsTest {

    /** The page's scripts that the app runs next, in their order. */
    private static List<String> scripts(WebView view) {
        // Each task is run alone so that every URL loaded in between is seen; a URL equal to the
        // one before is not counted again.
        List<String> scripts = new ArrayList<String>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String last = shadowOf(view).getLastLoadedUrl();
        while (!looper.isIdle()) {
            looper.runOneTask();
            String url = shadowOf(view).getLastLoadedUrl();
            if (url != null && !url.equals(last)) {
                // The common prefix is cut off:
                // "javascript:document.getElementById('x').value='1'" becomes "'x').value='1'".
                scripts.add(url.replace("javascript:document.getElementById(", ""));
            }
            last = url;
        }
        return scripts;
    }

    /** The id the page gives the input with this label. */
    private static String field(Activity activity, String label) {
        // The name attribute of the first text input after "Label:" is kept; if the pattern does
        // not match, replaceAll returns the whole page unchanged.
        return AppRunner.page(activity).replaceAll("(?s).*>" + label + ":</div><table[^>]*><tr[^>]*><td[^>]*><input type='text' name='(\\d+).*", "$1");
    }

    @Test
    public void calculatorsComputeFromTheirFields() throws Exception {
        Activity activity = AppRunner.launch(null, AppRunner.licence()).get();
        // The href just before the link text is kept, so the page's own link is followed.
        AppRunner.link(activity, AppRunner.page(activity).replaceAll("(?s).*href='([^']*)'>Body mass index.*", "$1"));
        AppRunner.assertShows(activity, "Ref. range\nInfo\nCalculate");
        WebView page = AppRunner.webView(activity);
        String weight = field(activity, "Weight");
        String height = field(activity, "Height");
        String bmi = AppRunner.page(activity).replaceAll("(?s).*id='field_(\\d+)'><div class='calculator_result_title'>BMI.*", "$1");
        // Each field closes the divs it opens, so the page's layout holds.
        assertEquals(AppRunner.page(activity).split("<div", -1).length, AppRunner.page(activity).split("</div>", -1).length);

        AppRunner.tap(activity, "Calculate");
        assertEquals("javascript:gather()", shadowOf(page).getLastLoadedUrl());
        // 70 kg at 175 cm, the second unit of height.
        AppRunner.bridge(page, "calc", "calculate", weight + "=70&" + height + "=175&" + height + "_units=1");
        // 70 / 1.75² = 22.857143: both fields lose any error style, then the result is filled in
        // and its field shown.
        assertEquals("['field_" + weight + "').className='calculator_field', 'field_" + height + "').className='calculator_field', 'input_"
                + bmi + "').value='22.857143', 'field_" + bmi + "').style.display='block']", scripts(page).toString());
        // 400 kg exceeds the field's 300 kg maximum, so an error dialog comes instead of scripts.
        AppRunner.bridge(page, "calc", "calculate", weight + "=400&" + height + "=1.75");
        AppRunner.assertShows(activity, "[dialog]\nError\nWeight cannot be greater than 300.0 kg.");
        ShadowDialog.getLatestDialog().dismiss();
        AppRunner.tap(activity, "Info");
        AppRunner.assertShows(activity, "[dialog]\nInfo\nBMI is the weight divided by the square of the height.");
        TextView info = (TextView) AppRunner.find(activity, "BMI is the weight divided by the square of the height.");
        // The info text must reach the 4.5 contrast ratio against its dialog background; the cast
        // requires a plain colour background.
        assertTrue(AppRunner.contrast(info.getCurrentTextColor(), ((ColorDrawable) info.getBackground()).getColor()) >= 4.5);
        ShadowDialog.getLatestDialog().dismiss();
        AppRunner.tap(activity, "Ref. range");
        AppRunner.assertShows(activity, "[dialog]\nReference range\nNormal: 18.5 to 24.9 kg/m2.");
        ShadowDialog.getLatestDialog().dismiss();
        // A web link of the page matching remote_content opens in the app.
        AppRunner.link(activity, "http://127.0.0.1:18080/content/bmi.html");
        assertEquals("http://127.0.0.1:18080/content/bmi.html", shadowOf(AppRunner.webView(activity)).getLastLoadedUrl());

        // A calculator with a report shows it on its own page. A field without a minimum takes 0.
        AppRunner.menu(activity, "Home");
        AppRunner.link(activity, AppRunner.page(activity).replaceAll("(?s).*href='([^']*)'>creatinine clearance.*", "$1"));
        // It has no info and no reference range, whatever the calculator before it had.
        assertFalse(AppRunner.find(activity, "Info").isEnabled() || AppRunner.find(activity, "Ref. range").isEnabled());
        AppRunner.bridge(AppRunner.webView(activity), "calc", "calculate",
                field(activity, "Age") + "=0&" + field(activity, "Weight") + "=72&" + field(activity, "Serum creatinine") + "=1");
        // Extra rounds let the report page replace the calculator before the text is looked for.
        AppRunner.settle(4);
        AppRunner.assertShows(activity, "Creatinine clearance at age 0.0: 140.0 mL/min.");

        // A date comes from the date picker behind the field's link.
        AppRunner.menu(activity, "Home");
        AppRunner.link(activity, AppRunner.page(activity).replaceAll("(?s).*href='([^']*)'>due date.*", "$1"));
        page = AppRunner.webView(activity);
        // The number before "_date" in the input's name is the period field's id.
        String period = AppRunner.page(activity).replaceAll("(?s).*?name='(\\d+)_date'.*", "$1");
        String due = AppRunner.page(activity).replaceAll("(?s).*id='field_(\\d+)'><div class='calculator_result_title'>Due date.*", "$1");
        AppRunner.link(activity, "date_" + period);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so 0 is January and the field shows 01.01.2026.
        picker.updateDate(2026, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(scripts(page).contains("'input_" + period + "').value='01.01.2026'"));
        AppRunner.bridge(page, "calc", "calculate", period + "_date=01.01.2026");
        assertTrue(scripts(page).contains("'input_" + due + "').value='10.08.2026'"));
    }
}
