/*
 * Turns HTML into text: one method keeps only the parsed text, one strips tags but keeps opening
 * emoji span tags, and one drops emoji spans.
 */
package com.quavador.aiutils.text;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HtmlTextFormatUtils {
    private static final String CONTENT_REGEX = "<span class=\"emoji.*?\"></span>";
    public static String formatHtmlTxt(String content) {
        Document document = Jsoup.parse(content);
        return StringEscapeUtils.unescapeHtml4(document.text());
    }

    //正则匹配大于号小于号中间的内容除了<span class="emoji."></span>
    public static String formatHtmlOutofEmoji(String content) {
        // Entities are decoded first, so escaped markup such as &lt;b&gt; becomes a tag and is
        // stripped too.
        String htmlStr = StringEscapeUtils.unescapeHtml4(content);
        return htmlStr.replaceAll("<(?!(span class=\"emoji.*?span)+).*?>", "");
    }
    public static String replaceEmoji(String content) {
        return content.replaceAll(CONTENT_REGEX, "");
    }
}
