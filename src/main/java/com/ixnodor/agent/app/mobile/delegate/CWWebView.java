/*
 * A `WebView` whose three constructors turn off password saving. When the upload config exists
 * with `h5Enabled`, they also expose a `WebViewJsBridge` to page scripts as the global object
 * "jsinterface", but only on API 17 and later; on older versions nothing is added.
 */
package com.ixnodor.agent.app.mobile.delegate;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.ixnodor.agent.app.log.Logger2;
import com.ixnodor.agent.app.mobile.events.UploadManager;

public class CWWebView extends WebView {
    /**
     * Any exception from the settings call is printed and swallowed, so construction continues.
     */
    private void disableSavePassword() {
        try {
            getSettings().setSavePassword(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public CWWebView(Context context) {
        super(context);
        disableSavePassword();
        // The config is read once at construction; a view built while the config is null or
        // `h5Enabled` is false never gets the bridge.
        if (UploadManager.config != null && UploadManager.config.h5Enabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Logger2.debug("[IXNODOR]", "CWWebView 3-17");
                // On API 17 and later, page scripts can call only the bridge methods annotated
                // with `@JavascriptInterface`.
                super.addJavascriptInterface(new WebViewJsBridge(), "jsinterface");
            } else {
                // Below API 17 page scripts reach every public method of an added object, so
                // no bridge is added there.
                Logger2.debug("[IXNODOR]", "CWWebView 3");
            }
        }
    }

    /**
     * The constructor that layout inflation uses; its setup matches the one-argument constructor.
     */
    public CWWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableSavePassword();
        if (UploadManager.config != null && UploadManager.config.h5Enabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Logger2.debug("[IXNODOR]", "CWWebView 2-17");
                super.addJavascriptInterface(new WebViewJsBridge(), "jsinterface");
            } else {
                Logger2.debug("[IXNODOR]", "CWWebView 2");
            }
        }
    }

    /**
     * Same setup as the other constructors, after applying the given default style attribute.
     */
    public CWWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        disableSavePassword();
        if (UploadManager.config != null && UploadManager.config.h5Enabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Logger2.debug("[IXNODOR]", "CWWebView 1-17");
                super.addJavascriptInterface(new WebViewJsBridge(), "jsinterface");
            } else {
                Logger2.debug("[IXNODOR]", "CWWebView 1");
            }
        }
    }
}
