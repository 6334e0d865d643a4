/*
 * Checks the readers' helpers outside any screen: date conversion, big-endian number reading,
 * Huffman string decoding, formula output lookup and JumpLink round trips through bytes. Each test
 * builds its own input and needs no app launch. The exception is the Huffman test, where the table
 * must be loaded before decompress is called.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.utils.DateTime;
import com.ralnotor.reader.utils.NumberArrays;
import com.ralnotor.reader.utils.Utils;
import com.ralnotor.reader.utils.data.cgdb2.Huffman;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** What the content database, its formulas and the saved links are read with (a failure logs through Android). */
@RunWith(RobolectricTestRunner.class)
public class DataFormatsTest {

    @Test
    public void datesCountDaysFrom1800AndKeepTheirTime() {
        // convertJavaTime(0) is the Unix epoch, so it must equal the parsed first day of 1970 in
        // the reader's own time count.
        assertEquals(new DateTime("01-01-1970").getTime(), DateTime.convertJavaTime(0));
        DateTime time = new DateTime("03-15-2024 10:20:30");
        assertEquals(DateTime.DATETIME, time.getType());
        // The time of day is added in seconds on top of the date. Here 10 h 20 min 30 s adds 36000
        // + 1200 + 30 = 37230.
        assertEquals(new DateTime("03-15-2024").getTime() + 10 * 3600 + 20 * 60 + 30, time.getTime());
    }

    @Test
    public void numbersAreBigEndianAndSignedOnesExtendTheirFieldsSign() {
        byte[] data = { 0x7F, (byte) 0xFF, (byte) 0x80, 0, 0, 0 };
        // The six bytes, read most significant first, give 0x7FFF80000000. From offset 2, the four
        // bytes 80 00 00 00 give 0x80000000, because the unsigned read adds no sign extension.
        assertEquals(0x7FFF80000000L, NumberArrays.arrayToULong(data, 0, 6));
        assertEquals(0x80000000L, NumberArrays.arrayToULong(data, 2, 4));
        // The signed read of the single byte 0xFF extends its sign to -1. FF FE likewise gives -2,
        // while 7F FF stays positive as 0x7FFF.
        assertEquals(-1, NumberArrays.arrayToLong(data, 1, 1));
        assertEquals(-2, NumberArrays.arrayToLong(new byte[] { (byte) 0xFF, (byte) 0xFE }));
        assertEquals(0x7FFF, NumberArrays.arrayToLong(data, 0, 2));
    }

    @Test
    public void huffmanStringsKeepMultibyteLetters() {
        // Code 0 (1 bit) is the escape, code 1 (1 bit) the pair C3 A9, an 'é' in UTF-8.
        Huffman.readHuffmanTable(new byte[] { 0, 0, 1, 0, 0, 0, (byte) 0xC3, (byte) 0xA9, 1, 0, 0, 1 });
        // The result must be one char, so the escaped pair has to be decoded as UTF-8 together,
        // not turned into one char per byte.
        assertEquals("\u00e9", Huffman.decompress(new byte[] { 0, 0, 2, (byte) 0x80 }));
    }

    @Test
    public void aFormulaOutputPastTheEndIsNull() {
        ArrayList<Object> output = new ArrayList<Object>(Arrays.asList(1f));
        // "o1" returns the list's first element, 1f. "o3" asks for a third output from a
        // one-element list and must give null rather than throw.
        assertEquals(1f, Utils.getValueFor("o1", new ArrayList<Object>(), output));
        assertNull(Utils.getValueFor("o3", new ArrayList<Object>(), output));
    }

    @Test
    public void aLinkReadFromBytesSavesWhatIsChangedAfter() {
        JumpLink link = new JumpLink(null, 5);
        link.append(1);
        // The link is rebuilt from bytes and then changed. Its next getSerialized must carry the
        // append and the new id, not the bytes it was read from.
        JumpLink read = new JumpLink(null, link.getSerialized());
        read.append(2);
        read.setId(6);
        JumpLink saved = new JumpLink(null, read.getSerialized());
        assertEquals(6, saved.getId());
        assertEquals(Integer.valueOf(1), saved.getIntegerAt(0));
        assertEquals(Integer.valueOf(2), saved.getIntegerAt(1));
    }
}
