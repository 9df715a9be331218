package com.jalnerix.mywebview;

import com.facebook.react.bridge.ReadableMap;

/**
 * The parameters of the latest startAction call, kept for the page it opens.
 */
public class StartActionParams {
    public static ReadableMap params;

    public static void save(ReadableMap map) {
        params = map;
    }
}
