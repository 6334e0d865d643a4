/*
 * read buffers the whole stream and walks the GIF blocks in readFrames, collecting one delay per
 * image descriptor. It then hands the same bytes to BitmapFactory and Movie. It reports STATUS_OK
 * only when a first bitmap was decoded and at least one frame was counted. getFrame and getDelay
 * use whatever the last read left, so read must come first. getFrame renders frame n by setting
 * the Movie's clock to the sum of the earlier frames' delays.
 */
package com.ralnotor.reader.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads an animated GIF for AdView: the frames and their delays. The GIF's blocks are walked for
 * the frame count and delays; the pictures themselves are decoded by Android (Movie, which plays
 * the frames with their disposal, and BitmapFactory for the first one).
 */
public class GifDecoder {
    /** read() status: the GIF was read. */
    public static final int STATUS_OK = 0;
    /** read() status: the data is no GIF, or it is cut short. */
    public static final int STATUS_FORMAT_ERROR = 1;

    /** Delay given to a frame that asks for none, as browsers do. */
    private static final int DEFAULT_DELAY = 100;

    private final ArrayList<Integer> delays = new ArrayList<Integer>();
    private Bitmap first;
    private Movie movie;

    public int read(InputStream in) {
        // Cleared so that a second read does not append to the first GIF's delays; first and movie
        // are overwritten as well.
        delays.clear();
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            byte[] data = buffer.toByteArray();
            readFrames(data);
            first = BitmapFactory.decodeByteArray(data, 0, data.length);
            movie = Movie.decodeByteArray(data, 0, data.length);
        } catch (IOException | RuntimeException e) {
            return STATUS_FORMAT_ERROR;
        }
        return (first == null || delays.isEmpty()) ? STATUS_FORMAT_ERROR : STATUS_OK;
    }

    public Bitmap getBitmap() {
        return first;
    }

    public int getFrameCount() {
        return delays.size();
    }

    /** Frame n as the animation shows it, or the first frame where Android plays no GIF. */
    public Bitmap getFrame(int n) {
        if (n == 0 || movie == null || movie.width() <= 0 || movie.height() <= 0) {
            return first;
        }
        int time = 0;
        for (int i = 0; i < n; i++) {
            // Example: delays 100, 50 and 200 with n = 2 give time 150, the start of the third
            // frame.
            time += delays.get(i);
        }
        // Creates a new bitmap, sized to the Movie, on each call.
        Bitmap frame = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
        movie.setTime(time);
        movie.draw(new Canvas(frame), 0, 0);
        return frame;
    }

    /** Delay of frame n in milliseconds. */
    public int getDelay(int n) {
        return (n >= 0 && n < delays.size()) ? delays.get(n) : DEFAULT_DELAY;
    }

    private void readFrames(byte[] data) throws IOException {
        // Six bytes of signature and version plus seven of logical screen descriptor; only the
        // first three bytes are checked.
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            throw new IOException("No GIF header");
        }
        // Byte 10 is the screen descriptor's packed field, which says whether a global color table
        // follows.
        int pos = 13 + colorTableSize(data[10]);
        int delay = DEFAULT_DELAY;
        while (true) {
            int block = data[pos++] & 0xFF;
            if (block == 0x3B) {
                return;
            } else if (block == 0x21) {
                int label = data[pos++] & 0xFF;
                if (label == 0xF9) {
                    // pos points at the extension's block size byte. The delay is the
                    // little-endian pair at pos + 2 and pos + 3, after the packed byte.
                    int hundredths = (data[pos + 2] & 0xFF) | ((data[pos + 3] & 0xFF) << 8);
                    // Hundredths of a second become milliseconds: 5 gives 50, while 0 or 1 gives
                    // DEFAULT_DELAY.
                    delay = hundredths > 1 ? hundredths * 10 : DEFAULT_DELAY;
                }
                pos = skipSubBlocks(data, pos);
            } else if (block == 0x2C) {
                // The image descriptor holds four two-byte values, then its packed byte at pos +
                // 8, and a local color table follows when that byte asks for one.
                pos += 9 + colorTableSize(data[pos + 8]);
                // The + 1 skips the LZW minimum code size byte that comes before the image data
                // sub-blocks.
                pos = skipSubBlocks(data, pos + 1);
                delays.add(delay);
                // A control extension applies only to the next image, so the delay resets.
                delay = DEFAULT_DELAY;
            } else {
                throw new IOException("Unknown GIF block " + block);
            }
        }
    }

    private static int colorTableSize(byte packed) {
        // The table has 2^(n+1) entries of three bytes each: n = 7 gives 3 << 8 = 768 bytes.
        return (packed & 0x80) != 0 ? 3 << ((packed & 7) + 1) : 0;
    }

    private static int skipSubBlocks(byte[] data, int pos) {
        int size;
        // Each sub-block is a size byte followed by that many bytes; a zero size ends the chain,
        // and the returned pos points just past it.
        while ((size = data[pos++] & 0xFF) != 0) {
            pos += size;
        }
        return pos;
    }
}
