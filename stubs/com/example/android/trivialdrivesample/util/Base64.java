// Stand-in for the billing sample's Base64 utility: hands on to java.util.Base64.
package com.example.android.trivialdrivesample.util;

/**
 * Base64 encoding (standard alphabet, '=' padding, no line breaks).
 */
public class Base64 {

    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
