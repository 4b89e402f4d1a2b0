/*
 * Small string helpers that tolerate null: an emptiness test, picking the first non-empty value,
 * joining, and URL-encoding values.
 */
package com.clockbyte.vkgroupwatcher.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public final class StringExtensions {

    private StringExtensions() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * The first argument that is neither null nor empty, else null.
     */
    public static String coalesce(String... values) {
        // For example, coalesce(null, "", "a") gives "a"; with no arguments the loop does not run
        // and null is returned.
        for (String value : values)
            if (!isNullOrEmpty(value))
                return value;
        return null;
    }

    public static String join(List<String> parts, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            // The separator goes only between parts, so an empty list gives "" and a single part
            // comes back alone.
            if (i > 0) sb.append(separator);
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    public static String encodeUTF8(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }
}
