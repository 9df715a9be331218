// Stand-in for the vendor's native document-scanner engine (JNI, no library here). The key check
// refuses every key; scaleImage does its work with Android's Bitmap.
package com.pelrofen.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.FileOutputStream;
import java.io.IOException;

public class ScannerEngine {
    /** The illegal-key code ScannerSDK's callers name. */
    static final int ERROR_ILLEGAL_KEY = -1;

    /** No native library exists here, so there is nothing to load. */
    public static void loadLibrary(String path) {
    }

    public static int initEngine(Context context, String key) {
        return ERROR_ILLEGAL_KEY;
    }

    /** Writes in, scaled down by scale and rotated by rotation degrees, to out as a JPEG. */
    public static int scaleImage(String in, String out, int scale, int rotation, int quality) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, scale);
        Bitmap bitmap = BitmapFactory.decodeFile(in, options);
        if (bitmap == null) {
            return -1;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        try (FileOutputStream os = new FileOutputStream(out)) {
            rotated.compress(Bitmap.CompressFormat.JPEG, quality, os);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
