/*
 * Checks both ParamCrypt paths: encrypt turns a Properties set into one path segment that
 * Gateway.decode reads back with every key and value unchanged, and decompress unzips gzip data
 * but returns other bytes as they are. Runs under Robolectric with a plain Application.
 */
package com.rallerex.imspersonal.newsan.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import stubs.server.Gateway;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ParamCryptTest {

    @Test
    public void segmentIsOnePathPartThatTheBackEndReadsBack() {
        Properties p = new Properties();
        p.setProperty("a", "G");
        // The values carry space, ?, &, %, #, /, + and non-ASCII letters, characters a URL path
        // would otherwise split on or escape.
        p.setProperty("u", "http://thumbs.example/a b/c.jpg?x=1&y=%2F#frag");
        p.setProperty("q", "token&1001&album");
        p.setProperty("e", "tést+ü@example.com/./");
        String segment = ParamCrypt.encrypt(p);

        // Only letters, digits, _ and - may appear, so there is no slash, plus or padding in the
        // segment.
        assertTrue(segment, segment.matches("[A-Za-z0-9_-]+"));
        Map<String, String> expected = new HashMap<>();
        for (String k : p.stringPropertyNames())
            expected.put(k, p.getProperty(k));
        assertEquals(expected, Gateway.decode(segment));
    }

    @Test
    public void decompressUnzipsGzipAndPassesOtherBytes() throws Exception {
        byte[] json = "{\"items\":[]}".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write(json);
        }
        // The same bytes come back whether they arrive gzipped or plain.
        assertArrayEquals(json, ParamCrypt.getInstance().decompress(zipped.toByteArray()));
        assertArrayEquals(json, ParamCrypt.getInstance().decompress(json));
    }
}
