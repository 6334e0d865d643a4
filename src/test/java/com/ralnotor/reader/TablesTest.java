/*
 * Launches with a licence and opens three content pages by id, going home between them. It checks
 * the text shown for a grid table and for two comparison tables. The expected strings are the
 * visible cell texts run together, so they depend on the order in which cells are laid out.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A grid table, and tight CRT tables: the tree, then each group compared against the other, and groups of items. */
@RunWith(RobolectricTestRunner.class)
public class TablesTest {

    @Test
    public void gridAndComparisonTablesAreShown() throws Exception {
        Activity activity = AppRunner.launch(null, AppRunner.licence()).get();
        // Page 5 of the published test content holds the grid table.
        AppRunner.link(activity, "cgdb://id/5");
        AppRunner.assertShows(activity, "Adult doses\nDrugDoseFrequencyAmlodipine5 mgOnce dailyMetformin500 mg");
        // A row with fewer fields than columns is filled with empty cells.
        assertTrue(AppRunner.page(activity).contains("<td class='cell'>500 mg</td><td></td></tr>"));

        AppRunner.menu(activity, "Home");
        AppRunner.link(activity, "cgdb://id/9");
        AppRunner.assertShows(activity, "Statins compared\nDrugs\nProperties");
        // The comparison opens per group. "Drugs" shows a drug per column, and "Properties" shows
        // a drug per row, as the expected strings' order shows.
        AppRunner.tap(activity, "Drugs");
        AppRunner.assertShows(activity, "AtorvastatinSimvastatinDose10-80 mg5-40 mgHalf-life14 h2 h");
        // back returns to the table's group list before the other group is tapped.
        AppRunner.back(activity);
        AppRunner.tap(activity, "Properties");
        AppRunner.assertShows(activity, "DoseHalf-lifeAtorvastatin10-80 mg14 hSimvastatin5-40 mg2 h");

        // Items that stand in groups: each group shows its own titles and cells.
        AppRunner.menu(activity, "Home");
        AppRunner.link(activity, "cgdb://id/11");
        // The path runs two levels deep, group and then subgroup, so two backs are needed to reach
        // the top list again.
        AppRunner.tap(activity, "Drugs");
        AppRunner.tap(activity, "Fibrates");
        AppRunner.assertShows(activity, "FenofibrateDose145 mgHalf-life20 h");
        AppRunner.back(activity);
        AppRunner.back(activity);
        AppRunner.tap(activity, "Properties");
        AppRunner.tap(activity, "Kinetics");
        // Kinetics lists all three drugs, including Fenofibrate from the Fibrates group.
        AppRunner.assertShows(activity, "Half-lifeAtorvastatin14 hSimvastatin2 hFenofibrate20 h");
    }
}
