/*
 * Null-tolerant wrappers around Integer conversion: a null input yields null, while non-numeric
 * text still makes Integer.valueOf throw NumberFormatException.
 */
package com.bw.extensions;

public class IntegerExtensions {

    public static String toString(Integer value) {
        return (value == null) ? null : value.toString();
    }

    public static Integer valueOf(String value) {
        return (value == null) ? null : Integer.valueOf(value);
    }

    public static Integer valueOf(String value, int radix) {
        return (value == null) ? null : Integer.valueOf(value, radix);
    }

}
