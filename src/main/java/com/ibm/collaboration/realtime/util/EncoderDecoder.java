/*
 * Maps each char on its own into a StringBuilder, so the output is never shorter than the input.
 */
package com.ibm.collaboration.realtime.util;

/**
 * Encodes text into a form safe in file names: letters, digits, '.' and '-' stay, '_' doubles and
 * any other character becomes '_' with its four hex digits.
 */
public class EncoderDecoder {

    public static String encodeUnd(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '-') {
                sb.append(c);
            } else if (c == '_') {
                sb.append("__"); //$NON-NLS-1$
            } else {
                // A space (0x20) becomes "_0020". A literal '_' is written as "__", so the
                // character after an escape's underscore is always a hex digit.
                sb.append('_').append(String.format("%04x", (int) c)); //$NON-NLS-1$
            }
        }
        return sb.toString();
    }
}
