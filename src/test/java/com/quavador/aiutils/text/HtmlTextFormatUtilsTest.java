/*
 * Checks the HTML-to-text helpers: stripping tags and decoding entities, a variant that keeps
 * emoji span openings, and removing emoji spans.
 */
package com.quavador.aiutils.text;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HtmlTextFormatUtilsTest {

    @Test
    public void tagsAndEntitiesGo() {
        // "&amp;lt;" comes out as "<", so an entity that decodes to another entity is decoded
        // again.
        assertEquals("a < b c", HtmlTextFormatUtils.formatHtmlTxt("<p>a &amp;lt; b <b>c</b></p>"));
        assertEquals("hi<span class=\"emoji e1\"> x",
                HtmlTextFormatUtils.formatHtmlOutofEmoji("<p>hi<span class=\"emoji e1\"></span> &lt;b&gt;x&lt;/b&gt;</p>"));
        assertEquals("hi there", HtmlTextFormatUtils.replaceEmoji("hi<span class=\"emoji e1\"></span> there"));
        // the text between two emoji spans stays
        assertEquals("a b c", HtmlTextFormatUtils.replaceEmoji("a<span class=\"emoji e1\"></span> b <span class=\"emoji e2\"></span>c"));
    }
}
