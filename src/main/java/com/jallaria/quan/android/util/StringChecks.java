/*
 * Small string predicates; isPhoneNumberLength only checks for exactly 11 characters and throws on
 * null input.
 */
package com.jallaria.quan.android.util;

public class StringChecks {

    public static boolean isNullOrEmpty(String target) {
        return target == null || target.isEmpty();
    }

    public static boolean isPhoneNumberLength(String query) {
        return query.length() == 11;
    }
}
