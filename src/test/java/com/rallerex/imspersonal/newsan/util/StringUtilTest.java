/*
 * Pins down StringUtil helpers: MD5 as lowercase hex, one-step XML unescaping, removal of the http
 * scheme, and the null-or-empty check.
 */
package com.rallerex.imspersonal.newsan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void md5IsLowerCaseHexOfTheUtf8Bytes() {
        // Known digests of the empty string and of abc fix both the byte encoding and the
        // lowercase hex form.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", StringUtil.md5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtil.md5("abc"));
        assertEquals(32, StringUtil.md5("/sdcard/DCIM/Ü.jpg").length());
    }

    @Test
    public void xmlUnescapeReversesOneLevelOfEscaping() {
        assertEquals("Tom & Jerry <\"live\"> 'x'",
                StringUtil.xmlUnescapeSpecialSymbols("Tom &amp; Jerry &lt;&quot;live&quot;&gt; &apos;x&apos;"));
        // Only one level is undone: &amp;lt; becomes &lt;, not <.
        assertEquals("&lt;", StringUtil.xmlUnescapeSpecialSymbols("&amp;lt;"));
        String s = "A&B <c>";
        assertEquals(s, StringUtil.xmlUnescapeSpecialSymbols(StringUtil.xmlEscapeSpecialSymbols(s)));
    }

    @Test
    public void shortenDropsOnlyTheHttpScheme() {
        assertEquals("www.example.com/v?id=1", StringUtil.shorten("http://www.example.com/v?id=1"));
        assertEquals("https://example.com/a", StringUtil.shorten("https://example.com/a"));
        // null comes back as null.
        assertEquals(null, StringUtil.shorten(null));
    }

    @Test
    public void hasDataMeansNonNullAndNonEmpty() {
        // A single space counts as data; only null and the empty string do not.
        assertTrue(StringUtil.hasData(" "));
        assertFalse(StringUtil.hasData(""));
        assertFalse(StringUtil.hasData(null));
    }
}
