// Stand-in for the vendor's document-scanner SDK (native, no library here). The key check refuses
// every key; border detection finds nothing; images are decoded, trimmed to a quad and saved with
// Android's Bitmap, each held under an int handle as the native side holds it.
package com.pelrofen.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ScannerSDK {
    /** Codes the callers name: -1 an illegal key, 101 a wrong key. */
    static final int ERROR_ILLEGAL_KEY = -1;
    static final int ERROR_KEY = 101;

    private final Map<Integer, Bitmap> mImages = new HashMap<>();
    private int mNextHandle = 1;

    public int initSDK(Context context, String key) {
        return TextUtils.isEmpty(key) ? ERROR_ILLEGAL_KEY : ERROR_KEY;
    }

    public synchronized int initThreadContext() {
        return mNextHandle++;
    }

    public void destroyContext(int context) {
    }

    /** 0 when the file cannot be decoded. */
    public synchronized int decodeImageS(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return 0;
        }
        int handle = mNextHandle++;
        mImages.put(handle, bitmap);
        return handle;
    }

    /** Border detection is native; here no border is found. */
    public int[] detectBorder(int context, int image) {
        return null;
    }

    /** Maps the quad (x,y clockwise from top-left) onto an upright rectangle whose longer side is at most maxSide. */
    public synchronized boolean trimImage(int context, int image, int[] border, int maxSide) {
        Bitmap src = mImages.get(image);
        if (src == null || border == null || border.length < 8) {
            return false;
        }
        float w = Math.max(dist(border, 0, 1), dist(border, 3, 2));
        float h = Math.max(dist(border, 0, 3), dist(border, 1, 2));
        float scale = Math.min(1f, maxSide / Math.max(w, h));
        w *= scale;
        h *= scale;
        if (w < 1 || h < 1) {
            return false;
        }
        float[] from = new float[8];
        for (int i = 0; i < 8; i++) {
            from[i] = border[i];
        }
        Matrix matrix = new Matrix();
        if (!matrix.setPolyToPoly(from, 0, new float[]{0, 0, w, 0, w, h, 0, h}, 0, 4)) {
            return false;
        }
        Bitmap out = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(src, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        mImages.put(image, out);
        return true;
    }

    private static float dist(int[] p, int a, int b) {
        return (float) Math.hypot(p[2 * a] - p[2 * b], p[2 * a + 1] - p[2 * b + 1]);
    }

    public synchronized void saveImage(int image, String path, int quality) {
        Bitmap bitmap = mImages.get(image);
        if (bitmap == null) {
            return;
        }
        try (FileOutputStream os = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void releaseImage(int image) {
        mImages.remove(image);
    }
}
