/*
 * Static helpers for HttpURLConnection requests. It holds charset and content-type constants,
 * setters for common request headers, a check for 3xx redirects, and HTML entity unescaping. Each
 * setter calls setRequestProperty, which overwrites any earlier value for that header.
 */
package com.clockbyte.vkgroupwatcher;

import java.net.HttpURLConnection;

public final class WebExtensions {

    public static final String UTF8 = "UTF-8";
    public static final String windows_1251 = "windows-1251";

    public final class ContentType {
        public static final String UrlEncoded = "application/x-www-form-urlencoded";
        public static final String TextHtml = "text/html";
    }

    public final class Accept {
        public static final String TextHtml = "text/html";
    }

    public static void setContentType(HttpURLConnection connection, String value) {
        connection.setRequestProperty("Content-Type", value);
    }

    public static void setContentLength(HttpURLConnection connection, int value) {
        connection.setRequestProperty("Content-Length", String.valueOf(value));
    }

    public static void setReferer(HttpURLConnection connection, String value) {
        connection.setRequestProperty("Referer", value);
    }

    public static void setAccept(HttpURLConnection connection, String value) {
        connection.setRequestProperty("Accept", value);
    }

    /**
     * OriginalUrl is a custom header name, not a standard HTTP header.
     */
    public static void setOriginalUrl(HttpURLConnection connection, String value) {
        connection.setRequestProperty("OriginalUrl", value);
    }

    /**
     * Only 300 to 399 count, so 302 gives true and both 299 and 400 give false. The boxed result
     * is never null.
     */
    public static Boolean isRedirect(int statusCode) {
        return (statusCode >= 300 && statusCode < 400);

    }

    /**
     * A null input gives null. Both "<br>" and "<br/>" become newlines, so the final trim also
     * strips line breaks at either end.
     */
    public static String unescape(String str) {
        if (str == null)
            return null;

        // Replacements run in this order, so "&amp;lt;" becomes "&lt;" and then "<". The result is
        // trimmed.
        return str.replace("&amp;", "&")
                .replace("&quot;", "\"")
                .replace("<br>", "\n")
                .replace("&gt;", ">")
                .replace("&lt;", "<")
                .replace("<br/>", "\n")
                .replace("&ndash;", "-")
                .trim();
    }
}
