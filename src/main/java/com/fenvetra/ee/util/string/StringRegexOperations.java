package com.fenvetra.ee.util.string;

import java.util.regex.Pattern;

/**
 * String matching used on URIs and settings. The boolean flags turn on case-insensitive matching,
 * as .NET URIs need.
 */
public class StringRegexOperations {

    /**
     * Splits around each occurrence of the separator, taken literally; trailing empty parts are
     * dropped, e.g. "a___1___b" split by "___" gives {"a", "1", "b"}.
     */
    public static String[] split(String s, String separator) {
        return s.split(Pattern.quote(separator));
    }

    public static boolean endsWith(String s, String suffix, boolean ignoreCase) {
        return s.regionMatches(ignoreCase, s.length() - suffix.length(), suffix, 0, suffix.length());
    }

    public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        return s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }
}
