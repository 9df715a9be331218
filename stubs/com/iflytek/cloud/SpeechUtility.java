// Stand-in for the iFlytek MSC SDK's SpeechUtility (Msc.jar + libmsc.so, not served): keeps the
// appid of "appid=...,engine_mode=..." for the synthesizers to check.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private static SpeechUtility sUtility;
    private final String mAppId;

    private SpeechUtility(String appId) {
        mAppId = appId;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        String appId = null;
        for (String pair : params.split(",")) {
            if (pair.startsWith("appid=")) {
                appId = pair.substring("appid=".length());
            }
        }
        sUtility = new SpeechUtility(appId);
        return sUtility;
    }

    static synchronized String appId() {
        return sUtility == null ? null : sUtility.mAppId;
    }
}
