package com.ixnodor.agent.app.mobile.delegate.x5;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.ixnodor.agent.app.log.Logger2;
import com.ixnodor.agent.app.mobile.delegate.WebViewJsBridge;
import com.ixnodor.agent.app.mobile.delegate.WebViewMonitor;
import com.ixnodor.agent.app.mobile.events.UploadManager;
import com.tencent.smtt.sdk.WebView;

/**
 * SDK WebView that can expose a monitoring bridge to page scripts as "jsinterface". Both
 * constructors run the same setup, so a change to one must be made in the other.
 */
public class CWX5WebView extends WebView {

    public CWX5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableSavePassword();

        // The bridge is registered only when config exists, h5Enabled is set and the API level is
        // 17 or above. Otherwise pages see no "jsinterface" object.
        if (UploadManager.config != null && UploadManager.config.h5Enabled) {
            WebViewMonitor bridge;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // only API level 17 and above can be protected by @JavascriptInterface
                Logger2.info("[IXNODOR]", "CWX5WebView 2-17");
                bridge = new WebViewJsBridge();
            } else {
                // Below API 17 page scripts reach every public method of an added object, so
                // no bridge is added there.
                Logger2.info("[IXNODOR]", "CWX5WebView 2");
                return;
            }
            super.addJavascriptInterface(bridge, "jsinterface");
        }
    }

    public CWX5WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        disableSavePassword();

        if (UploadManager.config != null && UploadManager.config.h5Enabled) {
            WebViewMonitor bridge;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // only API level 17 and above can be protected by @JavascriptInterface
                Logger2.info("[IXNODOR]", "CWX5WebView 3-17");
                bridge = new WebViewJsBridge();
            } else {
                Logger2.info("[IXNODOR]", "CWX5WebView 3");
                return;
            }
            super.addJavascriptInterface(bridge, "jsinterface");
        }
    }

    /**
     * Any exception from the settings call is printed and swallowed, so construction always goes
     * on.
     */
    private void disableSavePassword() {
        try {
            getSettings().setSavePassword(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
