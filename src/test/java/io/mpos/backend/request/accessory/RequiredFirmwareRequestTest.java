/*
 * Tests the private copyFirmwareStream, reached by reflection. It splits a firmware response in
 * two: the data value goes to one stream, and the JSON with that value emptied goes to the other.
 * Each response is padded so that the "data" key falls at a chosen offset relative to the reads
 * that the chunked stream returns.
 */
package io.mpos.backend.request.accessory;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** The response is split by the private stream copy that execute uses on the file-cache path. */
public class RequiredFirmwareRequestTest {

    /** Longer than a read, as firmware always is. */
    private static final String FIRMWARE = new String(new char[300]).replace("\0", "QUJDREVGR0g") + "=";

    /** Hands out the body in reads of the given sizes, the last size repeating. */
    private static InputStream chunked(final byte[] body, final int... sizes) {
        return new InputStream() {
            private int position;
            private int reads;

            @Override
            public int read() {
                throw new UnsupportedOperationException();
            }

            @Override
            public int read(byte[] buffer, int offset, int length) {
                if (position == body.length) {
                    return -1;
                }
                // Each read returns the smallest of: what the caller asked for, the scripted size
                // for this read (the last size repeats), and what is left. For example, sizes 110,
                // 3, 1024 give 110, then 3, then up to 1024 per read.
                int count = Math.min(Math.min(length, sizes[Math.min(reads++, sizes.length - 1)]), body.length - position);
                System.arraycopy(body, position, buffer, offset, count);
                position += count;
                return count;
            }
        };
    }

    /** Pads the response so that its "data": key after the marker starts at keyStart. */
    private static String response(int keyStart, String value) {
        String head = "{\"pad\":\"";
        String tail = "\",\"files\":{\"OS-V1\":{";
        // The pad makes the tail end exactly at keyStart. head is 8 chars and tail is 20, so
        // keyStart 100 needs 72 pad chars.
        char[] pad = new char[keyStart - head.length() - tail.length()];
        Arrays.fill(pad, 'x');
        return head + new String(pad) + tail + "\"data\":\"" + value + "\"}}}";
    }

    private static void assertSplit(int keyStart, int... sizes) throws Exception {
        Method copy = RequiredFirmwareRequest.class.getDeclaredMethod("copyFirmwareStream", InputStream.class, OutputStream.class, OutputStream.class);
        copy.setAccessible(true);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        ByteArrayOutputStream json = new ByteArrayOutputStream();

        copy.invoke(null, chunked(response(keyStart, FIRMWARE).getBytes(StandardCharsets.US_ASCII), sizes), file, json);

        assertEquals(FIRMWARE, file.toString("US-ASCII"));
        assertEquals(response(keyStart, ""), json.toString("US-ASCII"));
    }

    @Test
    public void dataKeyAcrossReadBoundaryIsFound() throws Exception {
        // The first 1024-byte read ends four characters into the key, so the key spans two reads.
        assertSplit(1020, 1024);
    }

    @Test
    public void dataKeyEndingAtEndOfReadIsSplitAfterItsQuote() throws Exception {
        // The key "data": is 7 chars, so at 1017 it ends exactly at the end of the first 1024-byte
        // read, and the value's quote opens the next read.
        assertSplit(1024 - 7, 1024);
    }

    @Test
    public void shortReadIgnoresStaleBytes() throws Exception {
        // The first read of 110 holds the whole key, and a 3-byte read follows it; a copy that
        // looked past the 3 bytes just returned would see leftover bytes.
        assertSplit(100, 110, 3, 1024);
    }
}
