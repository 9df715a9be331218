package com.reactlibrary.ocr.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import magick.MagickException;

/**
 * Picture files of the OCR screens. Formats are named as Bitmap.CompressFormat names them, in any
 * case: "jpeg", "webp", "png".
 */
public class ImageUtil {

    /** A new name for a temporary picture, one per caller. */
    public static String getTempPicName() {
        return "temp_" + System.currentTimeMillis() + ".jpg";
    }

    /** The folder for temporary pictures, created if missing; ends with "/". */
    public static String getTempPicPath(Context context) {
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getPackageName() + "/temp/";
        initDir(dir);
        return dir;
    }

    public static void initDir(String dir) {
        new File(dir).mkdirs();
    }

    /** Writes the bitmap to dir + name in the given format; false for a null bitmap or a write failure. */
    public static Boolean saveFile(Bitmap bitmap, String name, String dir, String format) {
        if (bitmap == null) {
            return false;
        }
        try {
            writeBitmap(bitmap, format, dir + name);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Decodes the picture downsampled (by powers of two) to fit the screen; null if it cannot be decoded. */
    public static Bitmap compressBitmap(String path, Point screenResolution) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int longSide = Math.max(options.outWidth, options.outHeight);
        int shortSide = Math.min(options.outWidth, options.outHeight);
        int screenLong = Math.max(screenResolution.x, screenResolution.y);
        int screenShort = Math.min(screenResolution.x, screenResolution.y);
        int sample = 1;
        while (longSide / (sample * 2) >= screenLong && shortSide / (sample * 2) >= screenShort) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Re-encodes src (in format from) into dst in format to. */
    public static void convert(String src, String dst, String from, String to) throws MagickException {
        Bitmap bitmap = BitmapFactory.decodeFile(src);
        if (bitmap == null) {
            throw new MagickException("cannot decode " + src + " as " + from);
        }
        try {
            writeBitmap(bitmap, to, dst);
        } catch (IOException e) {
            throw new MagickException("cannot write " + dst + ": " + e.getMessage());
        } finally {
            bitmap.recycle();
        }
    }

    public static void copyFile(String src, String dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static void writeBitmap(Bitmap bitmap, String format, String file) throws IOException {
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.valueOf(format.toUpperCase(Locale.ROOT));
        OutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(compressFormat, 90, out)) {
                throw new IOException("cannot encode " + file);
            }
        } finally {
            out.close();
        }
    }
}
