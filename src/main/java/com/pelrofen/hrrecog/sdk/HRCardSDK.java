package com.pelrofen.hrrecog.sdk;

import android.app.Application;
import android.content.res.AssetFileDescriptor;

/**
 * Household-register recogniser. The model comes from a raw resource (stored uncompressed) and
 * goes with the app key to the native recogniser, which checks the key. Recognition reports
 * through IRecogStatusListener: started, then the card or the error code.
 */
public class HRCardSDK {

    /**
     * Native line types, in the order of the fields of CardEntity.
     */
    static final int LINE_NAME = 0, LINE_SEX = 1, LINE_NATION = 2, LINE_BIRTHDAY = 3,
            LINE_NATIVE_PLACE = 4, LINE_ID_NUMBER = 5, LINE_COUNT = 6;

    private int initResult = HRCardNative.ERROR_NOT_INITIALIZED;

    /**
     * @return 0 when the native recogniser accepted the model and the key, else its error code.
     */
    public int initRecognizer(Application app, int resId, String appKey) {
        // The descriptor stays open for the native side, as CardRecognizerBase leaves its own.
        AssetFileDescriptor afd = app.getResources().openRawResourceFd(resId);
        initResult = HRCardNative.initByFD(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength(), appKey);
        return initResult;
    }

    /**
     * Recognises the JPEG at jpegPath; exactly one of onRecognizeError and onRecognizeHRCard
     * follows onRecognizeStarted.
     */
    public void recognizeCard(String jpegPath, IRecogStatusListener listener) {
        listener.onRecognizeStarted();
        if (initResult != 0) {
            listener.onRecognizeError(initResult);
            return;
        }
        String[] lines = new String[LINE_COUNT];
        int ret = HRCardNative.recognizeJpg(jpegPath, lines);
        if (ret < 0) {
            listener.onRecognizeError(ret);
            return;
        }
        CardEntity card = new CardEntity();
        card.name = lines[LINE_NAME];
        card.sex = lines[LINE_SEX];
        card.nation = lines[LINE_NATION];
        card.birthday = lines[LINE_BIRTHDAY];
        card.nativePlace = lines[LINE_NATIVE_PLACE];
        card.idnumber = lines[LINE_ID_NUMBER];
        listener.onRecognizeHRCard(card);
    }
}
