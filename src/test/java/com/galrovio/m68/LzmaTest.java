/*
 * Round-trips generated data through Lzma.encodeFile and Lzma.decodeFile. It checks that the
 * output matches, that the data shrinks, and that each progress callback runs from exactly 0 to
 * exactly 1. It also checks that a cut-off archive and a missing input raise their own error
 * codes. setUp launches BootstrapActivity first, because it loads and initialises the codec.
 */
package com.galrovio.m68;

import static org.junit.Assert.*;

import host.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LzmaTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private String data;
    private String packed;

    @Before public void setUp() throws Exception {
        // BootstrapActivity loads and initialises the codec, as on launch.
        Host.launch(false).create();
        data = temp.getRoot() + "/data.bin";
        packed = temp.getRoot() + "/data.lzma";
    }

    @Test public void roundTripReportsProgress() throws Throwable {
        // The data is 300 KiB; seed 1 makes it the same on every run.
        byte[] bytes = new byte[300 * 1024];
        Random random = new Random(1);
        for (int i = 0; i < bytes.length; ++i) {
            // In each 3000-byte stretch, the first 1500 bytes come from 4 letters and the next
            // 1500 from 26, so the data packs well but not trivially.
            bytes[i] = (byte) ('a' + random.nextInt(i % 3000 < 1500 ? 4 : 26));
        }
        FileHelper.writeBytes(data, bytes);
        List<Float> encoded = new ArrayList<>();
        List<Float> decoded = new ArrayList<>();
        Lzma.encodeFile(data, packed, encoded::add);
        Lzma.decodeFile(packed, data + ".out", decoded::add);

        assertArrayEquals(bytes, FileHelper.readBytes(data + ".out"));
        // Packing must cut the size below half, which the repeating pattern allows.
        assertTrue(new File(packed).length() < bytes.length / 2);
        for (List<Float> progress : Arrays.asList(encoded, decoded)) {
            assertEquals(0f, progress.get(0), 0f);
            assertEquals(1f, progress.get(progress.size() - 1), 0f);
            // More than two reports means at least one step lies between the first and the last.
            assertTrue(progress.size() > 2);
        }
    }

    @Test public void failuresRaiseTheirCodes() throws Throwable {
        FileHelper.writeText(data, "some text to pack");
        Lzma.encodeFile(data, packed);
        byte[] bytes = FileHelper.readBytes(packed);
        // Cutting the last 8 bytes leaves an archive that cannot be fully decoded.
        FileHelper.writeBytes(packed, Arrays.copyOf(bytes, bytes.length - 8));
        try {
            Lzma.decodeFile(packed, data + ".out");
            fail("corrupt file decoded");
        } catch (ExceptionHelper.Exception e) {
            assertEquals(ErrorCode.UNCOMPRESS_FILE_FAILED, e.getErrorCode());
        }
        try {
            // These are the overloads without a callback; a missing input is reported as a
            // compress failure.
            Lzma.encodeFile(data + ".missing", packed);
            fail("missing file encoded");
        } catch (ExceptionHelper.Exception e) {
            assertEquals(ErrorCode.COMPRESS_FILE_FAILED, e.getErrorCode());
        }
    }
}
