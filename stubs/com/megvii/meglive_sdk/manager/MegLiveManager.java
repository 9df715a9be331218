// Stand-in for the Megvii MegLive Still SDK's MegLiveManager (vendor SDK with a native engine, not
// served). No engine is here to check a biz token or run a liveness detection, so pre-detection and
// detection are refused: the callbacks get a code other than 1000 (success), on the main thread.
package com.megvii.meglive_sdk.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.megvii.meglive_sdk.listener.DetectCallback;
import com.megvii.meglive_sdk.listener.PreCallback;

public class MegLiveManager {
    /** The stand-in's refusal code. */
    public static final int NO_ENGINE = 4000;
    private static final String NO_ENGINE_MESSAGE = "MEGLIVE_ENGINE_UNAVAILABLE";
    private static MegLiveManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String token;

    public static synchronized MegLiveManager getInstance() {
        if (instance == null) {
            instance = new MegLiveManager();
        }
        return instance;
    }

    public void setManifestPack(Context context, String packageName) {
    }

    public void setVerticalDetectionType(int type) {
    }

    public void preDetect(Context context, final String bizToken, String language, String host, final PreCallback callback) {
        token = bizToken;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onPreStart();
                callback.onPreFinish(bizToken, NO_ENGINE, NO_ENGINE_MESSAGE);
            }
        });
    }

    public void startDetect(final DetectCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onDetectFinish(token, NO_ENGINE, NO_ENGINE_MESSAGE, "");
            }
        });
    }
}
