package com.telledex.android.mdm.util;

import java.util.Locale;

/**
 * American Soundex: the first letter followed by three digits, for example "samsung" gives "S525"
 * and "htc" gives "H320".
 */
public class SoundEx {

    /**
     * Digits for A to Z. '0' marks A, E, I, O, U and Y, which separate letters with the same digit;
     * '-' marks H and W, which do not.
     */
    private static final String CODES = "0123012-02245501262301-202";

    /**
     * Case does not matter and characters other than A to Z are skipped. Short codes are padded
     * with zeros; a string without any such letter gives "".
     */
    public static String soundex(String s) {
        String upper = s.toUpperCase(Locale.US);
        StringBuilder result = new StringBuilder(4);
        char last = 0;

        for (int i = 0; i < upper.length() && result.length() < 4; i++) {
            char c = upper.charAt(i);
            if (c < 'A' || c > 'Z') {
                continue;
            }
            char code = CODES.charAt(c - 'A');
            if (result.length() == 0) {
                // The first letter is kept as it is, but its digit still counts for the next one.
                result.append(c);
                last = code;
            } else if (code != '-') {
                if (code != '0' && code != last) {
                    result.append(code);
                }
                last = code;
            }
        }

        if (result.length() == 0) {
            return "";
        }
        while (result.length() < 4) {
            result.append('0');
        }
        return result.toString();
    }
}
