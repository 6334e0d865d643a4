/*
 * Publishes push messages and categories as JSON files for the local server, then reads them in
 * the inbox. The single test downloads three messages, lists them by category, steps between two
 * of them, marks all read and finally fetches a message added after the download. message and
 * publish build the server's files; count measures how many unread markers the page HTML holds.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Push messages downloaded from the stand-in and read in the inbox. */
@RunWith(RobolectricTestRunner.class)
public class PushInboxTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * publish_at is the current time in seconds and expire_at one day (86400 s) later, so the
     * message is live when the test runs.
     */
    static String message(String id, String title, String category, boolean prestitial) {
        long now = System.currentTimeMillis() / 1000;
        return "{\"id\": \"" + id + "\", \"title\": \"" + title + "\", \"body\": \"About " + title + ".\", \"publish_at\": " + now
                + ", \"expire_at\": " + (now + 86400) + ", \"prestitial\": " + prestitial + ", \"categories\": [\"" + category + "\"]}";
    }

    /**
     * Writes both files the server reads from this folder. A second call overwrites them, so the
     * message list is replaced, not extended.
     */
    static File publish(File push, String... messages) throws Exception {
        push.mkdirs();
        Files.write(new File(push, "categories.json").toPath(),
                "[{\"id\": \"7\", \"label\": \"Drug alerts\", \"order_id\": 1}, {\"id\": \"8\", \"label\": \"News\", \"order_id\": 2}]".getBytes("UTF-8"));
        Files.write(new File(push, "messages.json").toPath(), ("[" + String.join(",", messages) + "]").getBytes("UTF-8"));
        return push;
    }

    /**
     * Splitting with limit -1 keeps trailing empty pieces, so every match counts. For example, "a
     * x b x" split on "x" gives 3 pieces, hence 2. part is read as a regular expression.
     */
    private static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    @Test
    public void messagesAreListedByCategoryReadInTurnAndMarkedRead() throws Exception {
        File push = publish(folder.newFolder("push"), message("101", "Recall", "7", false), message("102", "Dosing", "7", false),
                message("103", "Congress", "8", false));
        try (StubServer server = new StubServer(folder.newFolder("data"), "--push", push.getPath())) {
            Activity activity = AppRunner.launch(null, AppRunner.licence()).get();
            AppRunner.menu(activity, "Inbox");
            // waitFor returns the screen once the text appears, so the download has finished
            // before the counts below.
            String screen = AppRunner.waitFor(activity, "3 new messages downloaded.");
            assertTrue(screen, screen.contains("3 new messages downloaded."));
            // Each unread message is marked with the class inbox_message_unread in the page HTML.
            assertEquals(3, count(AppRunner.page(activity), "inbox_message_unread"));

            // The buttons share the screen's width, and the title takes what the Read button leaves.
            int width = activity.getWindow().getDecorView().getWidth();
            assertEquals(width / 2, AppRunner.find(activity, "Categories").getWidth());
            assertTrue(AppRunner.find(activity, "Inbox").getWidth() > width / 2);
            AppRunner.tap(activity, "Categories");
            screen = AppRunner.visibleText(activity);
            // Each category is listed with its number of messages: two alerts and one news item.
            assertTrue(screen, screen.contains("Drug alerts\n\n2\n\nNews\n\n1"));
            AppRunner.link(activity, "reader://push/category/7/exclusive");
            screen = AppRunner.visibleText(activity);
            assertTrue(screen, screen.contains("Recall") && screen.contains("Dosing") && !screen.contains("Congress"));
            // Another category from there lists its own messages.
            AppRunner.link(activity, "reader://push/category/8/exclusive");
            screen = AppRunner.visibleText(activity);
            assertTrue(screen, screen.contains("Congress") && !screen.contains("Recall"));
            AppRunner.tap(activity, "Inbox");
            screen = AppRunner.visibleText(activity);
            assertTrue(screen, screen.contains("Recall") && screen.contains("Congress"));

            // The first of the category's messages, then down to the second and up again.
            String list = AppRunner.page(activity);
            // The list order of the two alerts is not fixed by the test, so it reads which comes
            // first and follows that order.
            boolean recallFirst = list.indexOf("Recall") < list.indexOf("Dosing");
            String first = recallFirst ? "Recall" : "Dosing";
            String second = recallFirst ? "Dosing" : "Recall";
            AppRunner.link(activity, "reader://push/messages/" + (recallFirst ? "101" : "102"));
            assertTrue(AppRunner.page(activity).contains("About " + first + "."));
            // On a message page, tag 0 moves to the next message and tag 1 back to the previous
            // one.
            activity.getWindow().getDecorView().findViewWithTag(0).performClick();
            AppRunner.settle(2);
            assertTrue(AppRunner.page(activity).contains("About " + second + "."));
            activity.getWindow().getDecorView().findViewWithTag(1).performClick();
            AppRunner.settle(2);
            assertTrue(AppRunner.page(activity).contains("About " + first + "."));

            AppRunner.menu(activity, "Inbox");
            // Two of the three were opened, so only Congress is still unread.
            assertEquals(1, count(AppRunner.page(activity), "inbox_message_unread"));
            // On the inbox, tag 2 is the button that asks to mark every message read.
            activity.getWindow().getDecorView().findViewWithTag(2).performClick();
            AppRunner.settle(2);
            assertTrue(AppRunner.visibleText(activity).contains("Mark all messages as read?"));
            AppRunner.tap(activity, "Yes");
            assertEquals(0, count(AppRunner.page(activity), "inbox_message_unread"));

            // A message published after the download is fetched when its link is opened.
            publish(push, message("101", "Recall", "7", false), message("104", "Late news", "8", false));
            AppRunner.link(activity, "reader://push/messages/104");
            assertTrue(AppRunner.shows(activity, "About Late news."));
        }
    }
}
