/*
 * Checks whether text is an optional minus sign followed by one or more digits.
 */
package com.evletix.life.tpsl.utils;

import android.text.TextUtils;

public class AppStringUtils {

    private AppStringUtils() {
    }

    /**
     * An optional minus sign followed by decimal digits only.
     */
    public static boolean isNumeric(String text) {
        if (TextUtils.isEmpty(text)) return false;
        int start = text.charAt(0) == '-' ? 1 : 0;
        // A lone "-" leaves no digits and is rejected; a leading "+" fails the digit loop.
        if (start == text.length()) return false;
        for (int i = start; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) return false;
        }
        return true;
    }
}
