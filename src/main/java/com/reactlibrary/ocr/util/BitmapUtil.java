/*
 * Decodes and re-encodes image files; both compressImage methods overwrite the file they read. One
 * lowers JPEG quality until the encoded bytes fit a kilobyte limit. The other reads only the image
 * bounds, picks a sample size through computeSampleSize and computeInitialSampleSize, then decodes
 * the reduced image and writes it through saveBitmap, which picks the encoding from the file
 * extension via getCompressFormat. Each method that decodes recycles its bitmap in a finally
 * block.
 */
package com.reactlibrary.ocr.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welvilio.agent.android.engine.external.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.engine.external.Instrumented;
import com.reactlibrary.ocr.logger.Logger;
import com.reactlibrary.ocr.logger.LoggerFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@Instrumented
public class BitmapUtil {

    private static final Logger logger = LoggerFactory.getLogger(BitmapUtil.class);

    /**
     * Example: a photo that encodes to 450 KB at quality 100 with maxSize 200 is re-encoded at 90,
     * 80 and so on until it is at most 200 KB, and those bytes replace the file. Sizes are whole
     * kilobytes by integer division, so 200 KB plus 1023 bytes still counts as 200.
     */
    public static void compressImage(String fileName, Bitmap.CompressFormat outFormat, int maxSize) throws Exception {

        Bitmap bitmap = null;

        try {
            bitmap = loadBitmap(fileName);

            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            int quality = 100;
            bitmap.compress(outFormat, quality, bao);

            int size = bao.toByteArray().length / 1024;
            while (size > maxSize) {
                bao.reset();
                quality -= 10;
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bao);
                size = bao.toByteArray().length / 1024;
            }

            File outFile = new File(fileName);
            OutputStream output = null;

            try {
                output = new BufferedOutputStream(new FileOutputStream(outFile));
                output.write(bao.toByteArray());
                output.flush();
            } finally {
                if (output != null) {
                    output.close();
                }
            }

        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * If either target dimension is zero or negative, opts stays null and the image is decoded at
     * full size before being rewritten. An OutOfMemoryError is logged and not rethrown.
     */
    public static void compressImage(String fileName, Bitmap.CompressFormat outFormat, int outWidth, int outHeight) throws Exception {

        BitmapFactory.Options opts = null;
        if (outWidth > 0 && outHeight > 0) {
            opts = new BitmapFactory.Options();
            // This first pass only fills outWidth and outHeight, without allocating pixels.
            opts.inJustDecodeBounds = true;

            // 数字越大读出的图片占用的heap越小 不然总是溢出
            BitmapFactoryInstrumentation.decodeFile(fileName, opts);

            // For an 800x600 target, minSideLength is 600 and maxNumOfPixels is 480000.
            opts.inSampleSize = computeSampleSize(opts, Math.min(outWidth, outHeight), outWidth * outHeight);
            opts.inJustDecodeBounds = false;
            opts.inInputShareable = true;
            opts.inPurgeable = true;
        }

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactoryInstrumentation.decodeFile(fileName, opts);
            saveBitmap(bitmap, fileName);
        } catch (OutOfMemoryError e) {
            logger.error(e.getMessage(), e);
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Example with a 4000x3000 image, minSideLength 600 and maxNumOfPixels 480000: lowerBound is
     * ceil(sqrt(25)) = 5. upperBound is min(6, 5) = 5. Neither is -1, so 5 is returned.
     */
    private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;

        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

        // A pixel limit that needs more shrinking than the side limit allows wins, so the pixel
        // budget is always met.
        if (upperBound < lowerBound)
            return lowerBound;

        // -1 switches a limit off; with both off there is no reduction.
        if ((maxNumOfPixels == -1) && (minSideLength == -1))
            return 1;
        else if (minSideLength == -1)
            return lowerBound;
        else
            return upperBound;
    }

    /**
     * Sizes up to 8 round up to a power of two, larger ones up to a multiple of 8. For example, 5
     * becomes 8, 3 becomes 4, and 10 becomes 16.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    /**
     * Case-insensitive; null or any other extension, such as "gif", falls back to PNG.
     */
    public static Bitmap.CompressFormat getCompressFormat(String fileExt) {
        if ("jpeg".equalsIgnoreCase(fileExt)) {
            return Bitmap.CompressFormat.JPEG;
        } else if ("jpg".equalsIgnoreCase(fileExt)) {
            return Bitmap.CompressFormat.JPEG;
        } else if ("webp".equalsIgnoreCase(fileExt)) {
            return Bitmap.CompressFormat.WEBP;
        } else {
            return Bitmap.CompressFormat.PNG;
        }
    }

    /**
     * Decodes at full size with no sampling.
     */
    public static Bitmap loadBitmap(String fileName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        return BitmapFactoryInstrumentation.decodeFile(fileName, options);
    }

    public static File saveBitmap(Bitmap bitmap, String fileName) throws Exception {
        String fileExt = "png";

        // Takes the text after the last dot in the whole path; a path with no dot is written as
        // PNG.
        int pos = fileName.lastIndexOf(".");
        if (pos != -1) {
            fileExt = fileName.substring(pos + 1);
        }

        Bitmap.CompressFormat outFormat = getCompressFormat(fileExt);

        File outFile = new File(fileName);
        OutputStream output = null;
        try {
            output = new BufferedOutputStream(new FileOutputStream(outFile));
            bitmap.compress(outFormat, 100, output);
            output.flush();
        } finally {
            if (output != null) {
                output.close();
            }
        }

        return outFile;
    }

}
