/*
 * Works through a questionnaire shown in the reader's web view, driving it by following links and
 * reading back the rendered page. Field names are numeric and appear only in the page, so each
 * step reads the name from the HTML before answering that field. The answers must reach the
 * StubServer in the statistics record and be stored locally under the unique id of the
 * questionnaire's vertex. The reset path goes through the page's bridge call and then a
 * confirmation.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralnotor.proto.manager.AppDataManager;
import com.ralnotor.proto.manager.VOID1Database;
import com.ralnotor.proto.messages.QuestionnaireRecord;
import com.ralnotor.proto.messages.SendRecord;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A questionnaire: answers lead on to the next question, a begun one resumes, an unanswered question is marked, the
 * report adds up the answers, which are recorded and sent, and Reset clears them after its confirmation. What the page's
 * gather() would submit is handed to its web view client.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionnaireTest {

    /** The field named by this text on the shown question. */
    private static String field(Activity activity, String name) {
        // The label is used as a regex, so callers escape "?"; the greedy leading (?s).* makes it
        // match the last label on the page. For a page ending in Drinks a week</div><input
        // type="text" name="42" the result is "42"; with no match, replaceAll returns the whole
        // page unchanged.
        return AppRunner.page(activity).replaceAll("(?s).*" + name + "</div><input type=\"[a-z]+\" name=\"(\\d+)\".*", "$1");
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void answersLeadToAReportAndAreRecorded() throws Exception {
        try (StubServer server = new StubServer(folder.getRoot())) {
            Activity activity = AppRunner.launch(null, AppRunner.licence()).get();
            // Reduces the home page to the href of the anchor labelled Alcohol screening, which is
            // the link that opens the questionnaire.
            String questionnaire = AppRunner.page(activity).replaceAll("(?s).*href='([^']*)'>Alcohol screening.*", "$1");
            AppRunner.link(activity, questionnaire);
            AppRunner.assertShows(activity, "Have you ever felt you should cut down on your drinking?\n\nNo\nYes");
            String cutDown = field(activity, "cut down on your drinking\\?");
            // Answers by following a link of the form field=value; value 1 is selected index 1,
            // Yes, as the stored record confirms later.
            AppRunner.link(activity, cutDown + "=1");
            AppRunner.assertShows(activity, "annoyed you by criticising");

            // Opened again, the questionnaire resumes at the question reached.
            AppRunner.menu(activity, "Home");
            AppRunner.link(activity, questionnaire);
            AppRunner.assertShows(activity, "annoyed you by criticising");
            AppRunner.link(activity, field(activity, "criticising your drinking\\?") + "=0");
            AppRunner.assertShows(activity, "Drinks a week");
            // Sent without an answer, the question stays, its field marked.
            AppRunner.link(activity, "next");
            // The unanswered field is drawn with a red border.
            assertTrue(AppRunner.page(activity).contains("style=\"border:solid 1px red\""));
            String drinks = field(activity, "Drinks a week");
            AppRunner.link(activity, drinks + "=14");
            // The score of 1 of 2 comes from the single Yes among the two screening questions, and
            // the drinks are reported as entered.
            AppRunner.assertShows(activity, "Screening score: 1 of 2. Drinks a week: 14.");
            // The report sends the answers with the usage statistics.
            int table = Integer.parseInt(questionnaire.replaceAll("\\D", ""));
            int uid = new CGVertex(CGDB.getInstance(), table).unique_id;
            // Takes what the server received in one statistics send and picks out the
            // questionnaire record with this id.
            QuestionnaireRecord sent = StatisticsSendTest.record(StatisticsSendTest.received(server, 1), uid,
                    SendRecord::getQuestionnaireRecord);
            assertEquals("14", sent.getFieldResult(Integer.parseInt(drinks)).getValue());
            AppRunner.tap(activity, "OK");

            // The answers are kept under the questionnaire's unique id.
            QuestionnaireRecord record = (QuestionnaireRecord) AppDataManager.getInstance()
                    .getMessage(VOID1Database.createKey(SendRecord.TYPE_QUESTIONNAIRE_RECORD, uid));
            assertEquals(1, record.getFieldResult(Integer.parseInt(cutDown)).getSelectedIndex());
            assertEquals("14", record.getFieldResult(Integer.parseInt(drinks)).getValue());

            // Reset, once confirmed, starts again with no answers.
            AppRunner.link(activity, questionnaire);
            AppRunner.assertShows(activity, "Drinks a week");
            // Calls "reset" through the "questionnaires" bridge as the page script would, and the
            // Reset tap then answers the confirmation.
            AppRunner.bridge(AppRunner.webView(activity), "questionnaires", "reset");
            AppRunner.settle(4);
            AppRunner.tap(activity, "Reset");
            AppRunner.assertShows(activity, "cut down on your drinking?");
            // No input is checked any more, so the earlier answers are gone.
            assertTrue(!AppRunner.page(activity).contains("checked=\"checked\""));
        }
    }
}
