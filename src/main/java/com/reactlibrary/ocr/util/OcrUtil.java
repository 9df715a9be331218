package com.reactlibrary.ocr.util;

import android.graphics.Point;
import android.graphics.Rect;

public class OcrUtil {

    /**
     * The on-screen guide frame, in portrait, as the border detectors search it: an eighth of the
     * width as margin on each side, a height of width / 0.618, centred vertically.
     */
    public static Rect getFrameRect(int mode, Point screenResolution, Point cameraResolution) {
        int left = (int) (screenResolution.x * 0.125f);
        int right = screenResolution.x - left;
        int height = (int) ((right - left) / 0.618f);
        int top = (screenResolution.y - height) / 2;
        return new Rect(left, top, right, top + height);
    }
}
