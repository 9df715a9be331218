package com.reactlibrary.ocr.util;

/**
 * The OCR vendor app key for a package. No key is shipped with the app, so every package gets an
 * empty key, which the engines' licence checks refuse.
 */
public class KeyUtil {

    public static String getKey(String packageName) {
        return "";
    }
}
