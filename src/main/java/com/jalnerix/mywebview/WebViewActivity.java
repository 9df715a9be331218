package com.jalnerix.mywebview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.react.bridge.Callback;
import com.ixnodor.agent.app.mobile.delegate.CWWebView;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.welvilio.agent.android.engine.webview.WelvilioJavaScriptBridge;

import java.io.InputStream;
import java.net.URL;

/**
 * The H5 page opened by RNReactNativeMywebview.startAction: shows the url with the given user agent
 * and title in a web view that carries both agents' bridges, offers the WeChat share its extras
 * describe and calls the module's callback once when the page is closed.
 */
public class WebViewActivity extends Activity {
    /** WeChat rejects a thumbnail over 32 KB, so it is scaled down to this size first. */
    private static final int THUMB_SIZE = 120;

    WebView webView;
    Button shareButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String appid = getIntent().getStringExtra("appid");
        final String imgUrl = getIntent().getStringExtra("imgUrl");
        final String shareUrl = getIntent().getStringExtra("shareUrl");
        final String pageTitle = getIntent().getStringExtra("pageTitle");

        Button back = new Button(this);
        back.setText("返回");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = new TextView(this);
        title.setText(pageTitle);
        shareButton = new Button(this);
        shareButton.setText("分享");
        shareButton.setVisibility(isEmpty(shareUrl) ? View.GONE : View.VISIBLE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(appid, shareUrl, pageTitle, imgUrl);
            }
        });
        LinearLayout bar = new LinearLayout(this);
        bar.addView(back);
        bar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(shareButton);

        // The Ixnodor agent's H5 monitoring view: its page reports through the agent's jsinterface.
        webView = new CWWebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        String userAgent = getIntent().getStringExtra("userAgent");
        if (!isEmpty(userAgent)) {
            webView.getSettings().setUserAgentString(userAgent);
        }
        // Links open in this page, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        // The Welvilio agent's bridge: the page reports its timing, XHR and errors through it.
        WelvilioJavaScriptBridge.getInstance().setWebViewName(Integer.toHexString(webView.hashCode()));
        webView.addJavascriptInterface(WelvilioJavaScriptBridge.getInstance(), "welvilio");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar);
        root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        setTitle(pageTitle);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    /** Shares the page to a WeChat chat; without WeChat the helper shows its toast and nothing is sent. */
    private void share(String appid, final String shareUrl, final String pageTitle, final String imgUrl) {
        final WeChatShareHelper helper = WeChatShareHelper.getInstance(this, appid);
        if (!helper.checkWeChatInstalled(appid)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                helper.shareWebpage(shareUrl, pageTitle, loadThumb(imgUrl), null, SendMessageToWX.Req.WXSceneSession);
            }
        }).start();
    }

    private static Bitmap loadThumb(String imgUrl) {
        if (isEmpty(imgUrl)) {
            return null;
        }
        try (InputStream in = new URL(imgUrl).openStream()) {
            Bitmap image = BitmapFactory.decodeStream(in);
            if (image == null) {
                return null;
            }
            Bitmap thumb = Bitmap.createScaledBitmap(image, THUMB_SIZE, THUMB_SIZE, true);
            if (thumb != image) {
                image.recycle();
            }
            return thumb;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
        // The page is closed: the JS caller of startAction hears of it, once.
        Callback callback = RNReactNativeMywebviewModule.callback;
        if (isFinishing() && callback != null) {
            RNReactNativeMywebviewModule.callback = null;
            callback.invoke();
        }
    }
}
