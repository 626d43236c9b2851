package com.fenvetra.ee.util.string;

import com.fenvetra.ee.util.system.SystemUtils;

public class StringOperations {

    private static final char SEGMENT_SEPARATOR = '/';

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * A null or non-numeric value (surrounding blanks are ignored) gives the default.
     */
    public static int safeParseInteger(String s, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int safeParseInteger(String s) {
        return safeParseInteger(s, 0);
    }

    /**
     * A null or non-numeric value (surrounding blanks are ignored) gives 0.
     */
    public static long safeParseLong(String s) {
        if (s == null) {
            return 0L;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * "true" or "false" in any case (surrounding blanks are ignored); anything else, or null, gives
     * the default.
     */
    public static boolean safeParseBoolean(String s, boolean defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        String value = s.trim();
        if (value.equalsIgnoreCase("true")) {
            return true;
        }
        if (value.equalsIgnoreCase("false")) {
            return false;
        }
        return defaultValue;
    }

    /**
     * True only when the named system property is "true", in any case.
     */
    public static boolean getBooleanStr(String propertyName) {
        return Boolean.parseBoolean(SystemUtils.getProperty(propertyName));
    }

    /**
     * {"a", "b"} gives "a,b".
     */
    public static String convertToCommaSeparateString(String[] values) {
        return String.join(",", values);
    }

    /**
     * The uri up to the end of its n-th segment, e.g. "/a/b/c" with 2 gives "/a/b". Segments are
     * the non-empty parts between slashes; a uri with n or fewer segments is returned whole,
     * without a trailing slash.
     */
    public static String getFirstNSegmentName(String uri, int n) {
        int[] bounds = segmentBounds(uri);
        int count = bounds.length / 2;
        if (count == 0) {
            return uri;
        }
        int last = Math.min(n, count) - 1;
        return uri.substring(0, bounds[2 * last + 1]);
    }

    /**
     * The last n segments with the slash before them, e.g. "/a/b/c" with 2 gives "/b/c". A uri
     * with n or fewer segments is returned whole, without a trailing slash.
     */
    public static String getLastNSegmentName(String uri, int n) {
        int[] bounds = segmentBounds(uri);
        int count = bounds.length / 2;
        if (count == 0) {
            return uri;
        }
        int end = bounds[bounds.length - 1];
        if (n >= count) {
            return uri.substring(0, end);
        }
        int start = bounds[2 * (count - n)];
        return uri.substring(start - 1, end);
    }

    /**
     * Start and end index of each non-empty segment, in pairs.
     */
    private static int[] segmentBounds(String uri) {
        int[] bounds = new int[uri.length() + 1];
        int size = 0;
        int i = 0;
        while (i < uri.length()) {
            if (uri.charAt(i) == SEGMENT_SEPARATOR) {
                i++;
                continue;
            }
            int start = i;
            while (i < uri.length() && uri.charAt(i) != SEGMENT_SEPARATOR) {
                i++;
            }
            bounds[size++] = start;
            bounds[size++] = i;
        }
        int[] result = new int[size];
        System.arraycopy(bounds, 0, result, 0, size);
        return result;
    }
}
