// Stand-in for the host platform's Base64 helper, over java.util.Base64.
package com.garvozo.ignition.common;

public class Base64 {
    private Base64() {
    }

    public static String encodeBytes(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /** Throws IllegalArgumentException for text that is not Base64. */
    public static byte[] decode(String s) {
        return java.util.Base64.getDecoder().decode(s);
    }
}
