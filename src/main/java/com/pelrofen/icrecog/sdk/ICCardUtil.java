/*
 * Static entry point over one shared CardRecognizerBase instance. Callers initialize through
 * initICCardRecognizer and then pass image paths to recognizeCard. recognizeCard copies the image
 * into tmpDir, runs native recognition, and rotates the copy when a rotation is detected. It then
 * maps the recognized lines into a front or back entity, which it hands to the listener.
 * recognizeCard needs the tmpDir set by a prior initialization call.
 */
package com.pelrofen.icrecog.sdk;

import android.app.Application;
import android.content.Context;

import com.pelrofen.icrecognizer.ICCardRecognizer;
import com.pelrofen.scanner.ScannerEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ICCardUtil extends CardRecognizerBase {

    private static ICCardUtil instance = new ICCardUtil();

    /**
     * @return 0，授权成功
     */
    public static int initICCardRecognizer(Application app, String appKey, int resId,
                                           File tmpDir) {
        // The app key is passed through as the token argument, after the resource id.
        return instance.initRecognizer(app, resId, appKey, tmpDir);
    }

    public static void releaseICCardRecognizer() {
        instance.releaseRecognizer();
    }

    /**
     * Deletes a file from the app's private "libs" directory; a missing file is ignored because
     * delete simply returns false.
     */
    public static void clearOldFile(Context context, String fileName) {
        try {
            File dir = context.getDir("libs", Context.MODE_PRIVATE);
            new File(dir, fileName).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies in 1 KB chunks, truncating any existing destination. Try-with-resources closes both
     * streams. Any IOException, including a missing source, returns false.
     */
    private static boolean copyFile(File src, File dest) {
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dest)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = inStream.read(buf)) != -1) {
                outStream.write(buf, 0, len);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void recognizeCard(String srcCard, IRecogStatusListener listener) {
        // Without a listener there is nowhere to report, so nothing happens, not even the copy.
        if (null == listener) {
            return;
        }

        ICCardRecognizer.ResultCard result = new ICCardRecognizer.ResultCard();
        // The -1 preset sends the call to the not-an-ID-card branch if the engine leaves the type
        // unset.
        result.cardType = -1;
        File file = new File(srcCard);
        // Works on a copy, so srcCard is never modified. The fixed name means each call overwrites
        // the previous copy; a failed copy is reported, so the previous copy is never recognised.
        String trimCard = tmpDir.getAbsolutePath() + File.separator + "trim.jpg";
        if (!copyFile(file, new File(trimCard))) {
            listener.onRecognizeError(CARD_NOT_RECOGNIZABLE);
            return;
        }
        int recognizeResult = ICCardRecognizer.recognizeCardJpg(trimCard, result);
        if (recognizeResult > 0 && result.rotAngle != 0) {
            // Rewrites the copy in place, rotating by 360 minus the detected angle; an angle of 90
            // gives 270. This runs only for positive results.
            ScannerEngine.scaleImage(trimCard, trimCard, 1, 360 - result.rotAngle, 90);
        }
        // Negative engine codes reach the listener unchanged; a zero result falls through to the
        // card-type checks.
        if (recognizeResult < 0) {
            listener.onRecognizeError(recognizeResult);
            return;
        }
        // Card types 0, 1 and 7 count as front sides. Line types 0 to 5 fill fields and other
        // types are ignored; a repeated type keeps its last value.
        if (result.cardType == 1 || result.cardType == 0 ||
                result.cardType == 7) {
            FrontIDCardEntity card = new FrontIDCardEntity();
            card.trimCard = trimCard;
            for (int i = 0; i < result.iLineNum; i++) {
                int type = result.items[i].pLineType;
                String value = result.items[i].pLineText;
                switch (type) {
                    case 0:
                        card.idnumber = value;
                        break;
                    case 1:
                        card.name = value;
                        break;
                    case 2:
                        card.sex = value;
                        break;
                    case 3:
                        card.nation = value;
                        break;
                    case 4:
                        card.birthday = value;
                        break;
                    case 5:
                        card.address = value;
                        break;
                }
            }
            listener.onRecognizeIDCardFront(card);

        } else if (result.cardType == 2) {
            BackIDCardEntity card = new BackIDCardEntity();
            card.trimCard = trimCard;
            for (int i = 0; i < result.iLineNum; i++) {
                int type = result.items[i].pLineType;
                String value = result.items[i].pLineText;
                switch (type) {
                    case 7:
                        card.validity = value;
                        break;
                    case 15:
                        card.issueAuthority = value;
                        break;
                }
            }
            listener.onRecognizeIDCardBack(card);
        } else {
            listener.onRecognizeError(ERROR_NOT_ID_CARD);
        }
    }


}
