// Stand-in for the vendor's native ID-card recogniser (JNI, no library here). No engine loads, so the
// key check refuses every key and recognition reports the refusal.
package com.pelrofen.icrecognizer;

import android.content.Context;

import java.io.FileDescriptor;

public class ICCardRecognizer {
    /** The code CardRecognizerBase names ERROR_APP_KEY. */
    static final int ERROR_APP_KEY = -1;

    public static class ResultItem {
        public int pLineType;
        public String pLineText;
    }

    public static class ResultCard {
        public int cardType;
        public int rotAngle;
        public int iLineNum;
        public ResultItem[] items = new ResultItem[0];
    }

    /** Loads the model and checks the key: refused, as no key is known here. */
    public static int initByFD(Context context, FileDescriptor fd, long offset, long length, String key) {
        return ERROR_APP_KEY;
    }

    /** Nothing was initialised, so nothing is recognised. */
    public static int recognizeCardJpg(String jpegPath, ResultCard result) {
        return ERROR_APP_KEY;
    }

    public static void destroy() {
    }
}
