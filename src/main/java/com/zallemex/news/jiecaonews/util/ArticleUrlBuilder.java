/*
 * Parses HTML with Jsoup and lists the src of every img and script element, followed by the href
 * of each stylesheet link.
 */
package com.zallemex.news.jiecaonews.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.List;

public class ArticleUrlBuilder {

    /**
     * The image, script and stylesheet URLs an article page links to; none for null html.
     */
    public static String[] extractUrls(String html) {
        List<String> urls = new ArrayList<String>();
        if (html != null) {
            Document document = Jsoup.parse(html);
            for (Element element : document.select("img[src], script[src]")) {
                urls.add(element.attr("src"));
            }
            // The regex matches stylesheet as a whole space-separated word in any case. "alternate
            // stylesheet" matches, but "stylesheets" does not.
            for (Element element : document.select("link[href][rel~=(?i)(^|\\s)stylesheet(\\s|$)]")) {
                urls.add(element.attr("href"));
            }
        }
        return urls.toArray(new String[urls.size()]);
    }
}
