/*
 * Checks the statistics message classes through a round trip: serialize writes a message into an
 * array exactly as long as its getSerializedSize, and readFrom parses it back. The tests cover a
 * nested send structure, the refusal of foreign fields and of cut input, repeated ints and bytes
 * in an ad, and that a size counted once is counted again after the message changes.
 */
package com.ralnotor.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralnotor.proto.messages.AdMessage;
import com.ralnotor.proto.messages.AdStats;
import com.ralnotor.proto.messages.FieldResult;
import com.ralnotor.proto.messages.QuestionnaireRecord;
import com.ralnotor.proto.messages.SendRecord;
import com.ralnotor.proto.messages.SendStruct;
import com.ralnotor.proto.messages.TimerRecord;
import com.ralnotor.proto.messages.UIDAdStats;
import com.ralnotor.reader.utils.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Hashtable;

/** Statistics records as VOID2Database queues and sends them (Defines needs Android). */
@RunWith(RobolectricTestRunner.class)
public class StatisticsMessageTest {

    @Before
    public void settings() {
        // Runs before every test, so Config has an application context before any message class
        // reads its settings.
        Config.setContext(RuntimeEnvironment.getApplication());
    }

    private static byte[] serialize(com.ralnotor.proto.messages.VOIDMessage message) throws IOException {
        // The array is exactly the counted size, so each round trip also checks that the counted
        // size matches what writeTo emits.
        byte[] data = new byte[message.getSerializedSize()];
        message.writeTo(CodedOutputStream.newInstance(data));
        return data;
    }

    @Test
    public void sendStructWithTimerRecordRoundTrips() throws IOException {
        TimerRecord timer = new TimerRecord();
        timer.setNumOpen(3);
        timer.setTimeSpent(125000);
        SendRecord record = new SendRecord();
        record.setUid(4711);
        record.setTimerRecord(timer);
        SendStruct struct = new SendStruct();
        struct.setSubscription_id(300);
        byte[] installId = new byte[16];
        // The install id bytes 0xF0 to 0xFF are all distinct and non-zero, so a shifted or partial
        // copy shows up in the comparisons.
        for (int i = 0; i < 16; i++) {
            installId[i] = (byte) (0xF0 + i);
        }
        struct.setInstall_id(ByteString.copyFrom(installId));
        struct.setRecords(new SendRecord[] { record });

        byte[] data = serialize(struct);

        // VOID2Database writes the install id over the record's last 16 bytes.
        byte[] tail = new byte[16];
        // This holds only while install_id is the last thing serialized in SendStruct.
        System.arraycopy(data, data.length - 16, tail, 0, 16);
        assertArrayEquals(installId, tail);

        SendStruct read = new SendStruct();
        read.readFrom(CodedInputStream.newInstance(data));
        assertEquals(300, read.getSubscription_id());
        assertArrayEquals(installId, read.getInstall_id().toByteArray());
        assertEquals(1, read.getRecords().length);
        assertEquals(4711, read.getRecords()[0].getUid());
        assertEquals(3, read.getRecords()[0].getTimerRecord().getNumOpen());
        assertEquals(125000, read.getRecords()[0].getTimerRecord().getTimeSpent());
    }

    @Test
    public void unknownFieldAndCutMessageAreRefused() throws IOException {
        AdStats stats = new AdStats();
        stats.setAdid(9);
        stats.setNum_clicked(2);
        byte[] data = serialize(stats);

        SendRecord record = new SendRecord();
        try {
            // Field 1 of AdStats is an int32 that SendRecord knows, field 4 is not one of its.
            record.readFrom(CodedInputStream.newInstance(data));
            fail("field 4 is no SendRecord field");
        } catch (InvalidProtocolBufferException expected) {
        }

        // Dropping the final byte leaves the last field without its value, so parsing must fail
        // rather than return partial data.
        byte[] cut = new byte[data.length - 1];
        System.arraycopy(data, 0, cut, 0, cut.length);
        try {
            new AdStats().readFrom(CodedInputStream.newInstance(cut));
            fail("a cut message must not read");
        } catch (InvalidProtocolBufferException expected) {
        }
    }

    @Test
    public void anAdKeepsItsTargetUsersAndContent() throws IOException {
        AdMessage ad = new AdMessage();
        ad.setAd_message_id(5);
        // Zero and a large uid check that both ends survive the repeated int field.
        ad.setUid(new int[] { 0, 1000000000 });
        ad.setContent(ByteString.copyFrom(new byte[] { 1, 2, 3 }));
        AdMessage read = new AdMessage();
        read.readFrom(CodedInputStream.newInstance(serialize(ad)));
        assertArrayEquals(new int[] { 0, 1000000000 }, read.getUid());
        assertArrayEquals(new byte[] { 1, 2, 3 }, read.getContent().toByteArray());
    }

    @Test
    public void aSizeCountedBeforeAChangeFollowsIt() {
        FieldResult answered = new FieldResult();
        answered.setValue("12");
        // Each block below first counts a size, then changes the message and compares its size
        // with that of a fresh message built directly in the final state. A cached size that is
        // not counted again after reset or a setter fails the assertion.
        answered.getSerializedSize();
        answered.reset();
        assertEquals(new FieldResult().getSerializedSize(), answered.getSerializedSize());

        FieldResult ticked = new FieldResult();
        // One variant grows to three after the size was counted; the result must equal a message
        // that had three from the start.
        ticked.setVariants(new boolean[1]);
        ticked.getSerializedSize();
        ticked.setVariants(new boolean[3]);
        FieldResult three = new FieldResult();
        three.setVariants(new boolean[3]);
        assertEquals(three.getSerializedSize(), ticked.getSerializedSize());

        Hashtable<Integer, FieldResult> fields = new Hashtable<Integer, FieldResult>();
        // answered was reset above, so the table holds one empty FieldResult; record and filled
        // share this same table.
        fields.put(1, answered);
        QuestionnaireRecord record = new QuestionnaireRecord();
        record.setFields(new Hashtable<Integer, FieldResult>());
        record.getSerializedSize();
        record.setFields(fields);
        QuestionnaireRecord filled = new QuestionnaireRecord();
        filled.setFields(fields);
        assertEquals(filled.getSerializedSize(), record.getSerializedSize());

        Hashtable<Integer, AdStats> table = new Hashtable<Integer, AdStats>();
        // The same check for the nested AdStats table: the empty table is counted first, then one
        // entry under key 9.
        table.put(9, new AdStats());
        UIDAdStats stats = new UIDAdStats();
        stats.setAd_stats(new Hashtable<Integer, AdStats>());
        stats.getSerializedSize();
        stats.setAd_stats(table);
        UIDAdStats full = new UIDAdStats();
        full.setAd_stats(table);
        assertEquals(full.getSerializedSize(), stats.getSerializedSize());
    }
}
