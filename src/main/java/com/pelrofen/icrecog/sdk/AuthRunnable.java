/*
 * Packages the arguments of a server authorization check so it can run on another thread. The
 * constructor captures them, and run() passes them unchanged to the recognizer's
 * checkAuthorization. The returned code is discarded. Only that call's side effects last: the
 * stored AUTHINFO response and the recognizer's secret field.
 */
package com.pelrofen.icrecog.sdk;

import android.content.Context;
import android.content.SharedPreferences;

final class AuthRunnable implements Runnable {
    private CardRecognizerBase recognizer;
    private final Context context;
    private final String packageName;
    private final String appKey;
    private final String signature;
    private final SharedPreferences preferences;

    AuthRunnable(final CardRecognizerBase recognizer,
                 final Context context,
                 final String packageName,
                 final String appKey,
                 final String signature,
                 final SharedPreferences preferences) {
        this.recognizer = recognizer;
        this.context = context;
        this.packageName = packageName;
        this.appKey = appKey;
        this.signature = signature;
        this.preferences = preferences;
    }


    @Override
    public final void run() {
        recognizer.checkAuthorization(context, packageName, appKey, signature, preferences);
    }
}
