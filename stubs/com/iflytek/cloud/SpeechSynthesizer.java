// Stand-in for the iFlytek MSC SDK's SpeechSynthesizer (Msc.jar + libmsc.so, not served). The SDK
// checks the appid against the libmsc.so built for it; no such library exists here, so every appid,
// the placeholder included, fails that check: init reports 10407 ("user verification failed") on
// the main thread, and nothing is ever spoken.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class SpeechSynthesizer {
    /** The SDK's code for an appid that does not match its library. */
    static final int USER_VERIFICATION_FAILED = 10407;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private Runnable mPendingInit;

    private SpeechSynthesizer(final InitListener listener) {
        Log.e("SpeechSynthesizer", "appid " + SpeechUtility.appId()
                + " failed user verification: no library is built for it (" + USER_VERIFICATION_FAILED + ")");
        mPendingInit = new Runnable() {
            @Override
            public void run() {
                mPendingInit = null;
                listener.onInit(USER_VERIFICATION_FAILED);
            }
        };
        mMain.post(mPendingInit);
    }

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        return new SpeechSynthesizer(listener);
    }

    /** Parameters shape a synthesis, and an unverified synthesizer makes none. */
    public void setParameter(String key, String value) {
    }

    /** Refused as init was: an unverified synthesizer speaks nothing. */
    public int startSpeaking(String text, SynthesizerListener listener) {
        return USER_VERIFICATION_FAILED;
    }

    public void stopSpeaking() {
    }

    public void pauseSpeaking() {
    }

    public void resumeSpeaking() {
    }

    /** A destroyed synthesizer reports nothing more. */
    public void destroy() {
        if (mPendingInit != null) {
            mMain.removeCallbacks(mPendingInit);
            mPendingInit = null;
        }
    }
}
