package com.pelrofen.hrrecog.sdk;

import java.io.FileDescriptor;

/**
 * Stand-in for the native side of HRCardSDK, the vendor's household-register recogniser library
 * (not available here). Its licence check refuses: no app key is valid here, so initByFD returns
 * ERROR_APP_KEY and recognition refuses with the same code.
 */
final class HRCardNative {
    static final int ERROR_APP_KEY = -1;
    static final int ERROR_NOT_INITIALIZED = -7;

    private HRCardNative() {
    }

    /**
     * Loads the model from fd[offset, offset+length) for appKey; 0 on success.
     */
    static int initByFD(FileDescriptor fd, long offset, long length, String appKey) {
        return ERROR_APP_KEY;
    }

    /**
     * Fills lines by line type and returns the number of lines, or a negative error code.
     */
    static int recognizeJpg(String jpegPath, String[] lines) {
        return ERROR_APP_KEY;
    }
}
