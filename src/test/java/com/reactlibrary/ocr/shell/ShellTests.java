package com.reactlibrary.ocr.shell;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.pelrofen.scanner.ScannerSDK;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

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
    public static <T> T await(Callable<T> check) throws Exception {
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

    /**
     * Opens a screen under SlowKeyCheckScanner, closes it while the scanner's key check is out, then
     * lets the check answer: the one context the screen's init thread makes after that ends freed.
     */
    public static void closeBeforeTheScannerAnswers(Callable<ActivityController<?>> open) throws Exception {
        SlowKeyCheckScanner.reset();
        ActivityController<?> screen = open.call();
        assertTrue(SlowKeyCheckScanner.asked.await(5, TimeUnit.SECONDS));
        screen.pause().stop().destroy();

        SlowKeyCheckScanner.answer.countDown();
        await(() -> SlowKeyCheckScanner.made.get() == 1 && SlowKeyCheckScanner.live.isEmpty() ? true : null);
    }

    /**
     * The scanner as a slow network key check leaves it: initSDK waits until answer is counted
     * down, then refuses the key; the contexts made and not yet freed are kept in live.
     */
    @Implements(ScannerSDK.class)
    public static class SlowKeyCheckScanner {
        static CountDownLatch asked;
        static CountDownLatch answer;
        static final Set<Integer> live = ConcurrentHashMap.newKeySet();
        static final AtomicInteger made = new AtomicInteger();

        static void reset() {
            asked = new CountDownLatch(1);
            answer = new CountDownLatch(1);
            live.clear();
            made.set(0);
        }

        @Implementation
        protected int initSDK(Context context, String key) throws InterruptedException {
            asked.countDown();
            answer.await();
            return 101;
        }

        @Implementation
        protected int initThreadContext() {
            int context = made.incrementAndGet();
            live.add(context);
            return context;
        }

        @Implementation
        protected void destroyContext(int context) {
            live.remove(context);
        }
    }
}
