/*
 * Null-tolerant string helpers in which null counts as empty.
 */
package com.axhive.utils;

/**
 * Null-safe string checks.
 */
public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean equals(String first, String second) {
        // Two nulls are equal; null and any string are not.
        return first == null ? second == null : first.equals(second);
    }
}
