// Stand-in for the vendor's native ID-card scan engine (no library here). The key check refuses
// every key with the vendor's appKey code; no border or card is ever found.
package com.pelrofen.idcardscan.sdk;

import android.content.Context;

public class IDCardScanSDK {
    /** The "appKey wrong" code the callers name (101-105, 201-205 are theirs). */
    static final int ERROR_APP_KEY = 102;

    public int initIDCardScan(Context context, String appKey) {
        return ERROR_APP_KEY;
    }

    /** Card corners in the NV21 frame, or null when no card is found. */
    public int[] detectBorder(byte[] nv21, int width, int height, int left, int top, int right, int bottom) {
        return null;
    }

    /** The fields read from the frame, with its images saved into imageFolder, or null. */
    public ResultData recognizeCard(byte[] nv21, int width, int height, String imageFolder) {
        return null;
    }

    public void release() {
    }
}
