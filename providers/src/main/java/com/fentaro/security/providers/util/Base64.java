package com.fentaro.security.providers.util;

/**
 * Base64 of the permission masks, on java.util.Base64.
 */
public final class Base64 {
    private Base64() {
    }

    public static byte[] decodeFast(String s) {
        // Uses the basic decoder, which rejects line breaks and throws IllegalArgumentException on
        // any character outside the Base64 alphabet.
        return java.util.Base64.getDecoder().decode(s);
    }

    /** With lineSep the text is broken into lines of 76 characters. */
    public static String encodeToString(byte[] data, boolean lineSep) {
        // Without lineSep the output is a single line.
        return (lineSep ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encodeToString(data);
    }
}
