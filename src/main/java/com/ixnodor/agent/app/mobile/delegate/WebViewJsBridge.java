/*
 * Exposes the four WebViewMonitor callbacks to page JavaScript. Each override only adds
 * @JavascriptInterface, which Android requires before a WebView script can call a method, and
 * passes the message unchanged to super.
 */
package com.ixnodor.agent.app.mobile.delegate;

import android.webkit.JavascriptInterface;

public class WebViewJsBridge extends WebViewMonitor
{
    public WebViewJsBridge()
    {
        super();
    }
    
    @Override
    @JavascriptInterface
    public void send(final String msg) {
        super.send(msg);
    }
    
    @Override
    @JavascriptInterface
    public void ajaxsend(final String msg) {
        super.ajaxsend(msg);
    }
    
    @Override
    @JavascriptInterface
    public void ressend(final String msg) {
        super.ressend(msg);
    }
    
    @Override
    @JavascriptInterface
    public void errsend(final String str) {
        super.errsend(str);
    }
}
