/*
 * String helpers: a null-or-empty test, and case-insensitive equality where two nulls match, so
 * "abc" equals "ABC" but null never equals a string.
 */
package com.bw.extensions;

public class StringExtensions {

    public static boolean isNullOrEmpty(
            final String val) {

        return val == null || val.length() == 0;
    }

    public static boolean Equals(String x, String y) {
        return x == y ||
                (x != null && y != null && (x.length() == y.length() &&
                               x.regionMatches(true, 0, y, 0, x.length())));
    }
}
