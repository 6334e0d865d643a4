/*
 * Passes straight through to java.util.Base64's URL coder; decode throws IllegalArgumentException
 * on text outside that alphabet.
 */
package com.ralnotor.reader.utils;

/**
 * Base64 for serialized links. The result stands in an href, so it has no line breaks and uses
 * the URL-safe alphabet.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getUrlEncoder().encodeToString(data);
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getUrlDecoder().decode(data);
    }
}
