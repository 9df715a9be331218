package com.reactlibrary.ocr.shell;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the OCR screen tests share: pictures, waiting for background work and a screen's threads. */
public final class ShellTests {

    static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static void writeJpeg(String path, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(jpeg(width, height));
        }
    }

    /** Width and height of the picture at path. */
    static String size(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth + "x" + options.outHeight;
    }

    /** Runs the main looper until check gives a value (background tasks post their results there). */
    static <T> T await(Callable<T> check) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** The live threads of the screen's own Thread subclasses. */
    public static List<Thread> threadsOf(Class<?> screen) {
        List<Thread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(screen.getName() + "$")) {
                threads.add(thread);
            }
        }
        return threads;
    }
}
