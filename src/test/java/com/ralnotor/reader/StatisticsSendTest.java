/*
 * Decodes each body the local broker stored as a SendStruct, then checks a real send and a send
 * built by hand. The test first lets the app run past one page-time save and pauses it. It then
 * checks the timers for the home page and for uid 0, the subscription id, and the layout and check
 * sum of the install id. Next it puts three timer records with different flag sets straight into
 * AppDataManager, forces a send, and checks which records went out and which flags remain
 * afterwards. StatisticsRetryTest reuses received, record and timer.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralnotor.proto.CodedInputStream;
import com.ralnotor.proto.manager.AppDataManager;
import com.ralnotor.proto.manager.VOID1Database;
import com.ralnotor.proto.messages.SendRecord;
import com.ralnotor.proto.messages.SendStruct;
import com.ralnotor.proto.messages.TimerRecord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Usage statistics queued by the app and sent to the STOMP broker stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsSendTest {

    /** The home table's unique id, as stubs/cgdbc.py numbers the content's vertices. */
    static final int HOME_UID = 1;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Polls with up to 100 settles until at least atLeast bodies are stored, then decodes every
     * stored body, not only the new ones. If the count is never reached, it returns what there is
     * and the caller's asserts fail.
     */
    static List<SendStruct> received(StubServer server, int atLeast) throws Exception {
        List<SendStruct> structs = new ArrayList<SendStruct>();
        for (int i = 0; i < 100 && server.statistics().size() < atLeast; i++) {
            AppRunner.settle(1);
        }
        for (byte[] body : server.statistics()) {
            SendStruct struct = new SendStruct();
            struct.readFrom(CodedInputStream.newInstance(body));
            structs.add(struct);
        }
        return structs;
    }

    /** The part of the first record of this uid that has one, or null. */
    static <T> T record(List<SendStruct> structs, int uid, Function<SendRecord, T> part) {
        for (SendStruct struct : structs) {
            for (SendRecord record : struct.getRecords()) {
                // part is applied twice, so it must have no side effects. Records of this uid
                // whose part is null are skipped, such as non-timer records in a timer lookup.
                if (record.getUid() == uid && part.apply(record) != null) {
                    return part.apply(record);
                }
            }
        }
        return null;
    }

    static TimerRecord timer(List<SendStruct> structs, int uid) {
        return record(structs, uid, SendRecord::getTimerRecord);
    }

    @Test
    public void pauseSendsTheOpenedPagesAndOnlyRecordsMarkedToSend() throws Exception {
        try (StubServer server = new StubServer(folder.getRoot())) {
            ActivityController<? extends Activity> app = AppRunner.launch(null, AppRunner.licence());
            Thread.sleep(6000); // the page's time is saved every 5 s
            app.pause();
            // The pause is what starts the send; received waits for the first body.
            List<SendStruct> structs = received(server, 1);

            TimerRecord home = timer(structs, HOME_UID);
            assertNotNull(home);
            assertEquals(1, home.getNumOpen());
            assertTrue(home.getTimeSpent() > 0);
            // Uid 0 is also opened once in this first send.
            assertEquals(1, timer(structs, 0).getNumOpen());
            // The subscription id in the first struct is expected to be 1 for the licence given at
            // launch.
            assertEquals(1, structs.get(0).getSubscription_id());

            // The install id: time, port and a random value, then a check sum over them.
            byte[] id = structs.get(0).getInstall_id().toByteArray();
            assertEquals(16, id.length);
            // The sum starts from this fixed value and adds the first 14 bytes as big-endian
            // 16-bit words. Bytes at even positions are high bytes and bytes at odd positions are
            // low bytes, so bytes 0x01, 0x02 add 0x0102, which is 258.
            int sum = 15717;
            long time = 0;
            for (int i = 0; i < 14; i++) {
                sum += (i % 2 == 0) ? (id[i] & 0xff) << 8 : id[i] & 0xff;
                // Only bytes 0 to 7 are shifted in, giving a big-endian long in milliseconds.
                time = i < 8 ? time << 8 | (id[i] & 0xff) : time;
            }
            // Only the low 16 bits of the sum are kept, and they must equal bytes 14 and 15 read
            // big-endian.
            assertEquals(sum & 0xffff, (id[14] & 0xff) << 8 | id[15] & 0xff);
            // The time from the id must be within 600000 ms, ten minutes, of the test machine's
            // clock.
            assertTrue(Math.abs(System.currentTimeMillis() - time) < 600000);

            AppDataManager data = AppDataManager.getInstance();
            TimerRecord record = new TimerRecord();
            record.setNumOpen(7);
            // The flags differ per key: 501 is only to send, 502 is to send and keep, and 503 is
            // only kept.
            data.addMessage(VOID1Database.createKey(SendRecord.TYPE_TIMER_RECORD, 501), record, VOID1Database.FLAG_TO_SEND);
            data.addMessage(VOID1Database.createKey(SendRecord.TYPE_TIMER_RECORD, 502), record, VOID1Database.FLAG_TO_SEND | VOID1Database.FLAG_KEEP);
            data.addMessage(VOID1Database.createKey(SendRecord.TYPE_TIMER_RECORD, 503), record, VOID1Database.FLAG_KEEP);
            // The count before the forced send, so the new struct is everything from this index
            // onward.
            int sent = server.statistics().size();
            // The test expects this pair of calls to produce exactly one new struct, holding the
            // records flagged to send.
            data.createSendStruct();
            data.sendData(false, false);
            structs = received(server, sent + 1);

            List<SendStruct> last = structs.subList(sent, structs.size());
            assertEquals(1, last.size());
            assertEquals(7, timer(last, 501).getNumOpen());
            assertEquals(7, timer(last, 502).getNumOpen());
            // 503 lacks FLAG_TO_SEND, so it stays out of the send.
            assertNull(timer(last, 503));
            // After the send, a record with only FLAG_TO_SEND is gone. 502 loses FLAG_TO_SEND and
            // keeps FLAG_KEEP.
            assertNull(data.getMessage(VOID1Database.createKey(SendRecord.TYPE_TIMER_RECORD, 501)));
            assertEquals(VOID1Database.FLAG_KEEP, data.getFlags(VOID1Database.createKey(SendRecord.TYPE_TIMER_RECORD, 502)));
            assertEquals(VOID1Database.FLAG_KEEP, data.getFlags(VOID1Database.createKey(SendRecord.TYPE_TIMER_RECORD, 503)));

            // A record stored again under a key just read is read back as stored.
            TimerRecord again = new TimerRecord();
            again.setNumOpen(9);
            // The result is dropped on purpose: the read comes first so that the write that
            // follows lands on a key just read. The final read must then return 9, not the 7
            // stored earlier.
            data.getMessage(VOID1Database.createKey(SendRecord.TYPE_TIMER_RECORD, 503));
            data.addMessage(VOID1Database.createKey(SendRecord.TYPE_TIMER_RECORD, 503), again, VOID1Database.FLAG_KEEP);
            assertEquals(9, ((TimerRecord) data.getMessage(VOID1Database.createKey(SendRecord.TYPE_TIMER_RECORD, 503))).getNumOpen());
        }
    }
}
