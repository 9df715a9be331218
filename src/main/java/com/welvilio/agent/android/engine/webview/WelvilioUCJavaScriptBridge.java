/*
 * Acts as the JavaScript bridge for a WebView that uses an imported third-party
 * JavascriptInterface annotation. It forwards page, error, XHR, event and user-info calls to
 * DataDispatcher, Statistics and MemberManager, as the platform bridge does. It also keeps state
 * for native callers: boolean flags stored under string keys, plus a progress URL.
 * setPageDataBeforePageFinished writes a flag, isPageDataBeforePageFinish reads it, and
 * clearPageDataBeforePageFinished or release removes one key or all of them. Unlike the platform
 * bridge, errorData and log write to the log only while the debug flag is on, and event, member
 * and user-info calls are not logged.
 */
package com.welvilio.agent.android.engine.webview;

import com.welvilio.agent.android.Statistics;
import com.welvilio.agent.android.engine.network.websocket.PageDataEvent;
import com.welvilio.agent.config.TimeUtils;
import com.welvilio.agent.data.XhrData;
import com.welvilio.agent.log.AgentLog;
import com.welvilio.agent.logging.AgentLogger;
import com.welvilio.agent.member.MemberManager;
import com.welvilio.agent.util.StringUtils;
import com.uc.webview.export.JavascriptInterface;

import java.util.HashMap;
import java.util.Map;

public class WelvilioUCJavaScriptBridge
{
  /**
   * A key that was never stored and a key stored as false both read as false. The instance is
   * shared, so all callers use one map and release empties it for all of them.
   */
  private Map<String, Boolean> pageDataBeforeFinish = new HashMap<>();
  private AgentLogger logger = AgentLog.getLogger();
  /**
   * Written only by setProgressUrl and returned by getProgressUrl. It is null until first set.
   */
  private String progressUrl = null;
  private String webViewName;

  private WelvilioUCJavaScriptBridge()
  {
  }

  public static WelvilioUCJavaScriptBridge getInstance()
  {
    return UCJavaScriptBridgeHolder.INSTANCE;
  }

  @JavascriptInterface
  public void addCrashTrace(String[] traces)
  {
  }

  @JavascriptInterface
  public void adrdMethod()
  {
  }

  @JavascriptInterface
  public void angularError(String[] errors)
  {
  }

  public void clearPageDataBeforePageFinished(String key)
  {
    // Empty keys are ignored here, as they are in the set and read methods, so they never become
    // map entries.
    if (StringUtils.isEmpty(key))
      return;
    if (this.pageDataBeforeFinish != null)
      this.pageDataBeforeFinish.remove(key);
  }

  @JavascriptInterface
  public int dcles()
  {
    return 1;
  }

  @JavascriptInterface
  public void errorData(String errorData)
  {
    // Only the log line depends on the debug flag; the dispatch below always runs.
    if (TimeUtils.getInstance().debugLogEnabled.get())
      this.logger.debug("js get error data:\n" + errorData);
    DataDispatcher.DataDispatcherHolder.INSTANCE.addErrorData(errorData);
  }

  @JavascriptInterface
  public int fp()
  {
    return 1;
  }

  @JavascriptInterface
  public int fs()
  {
    return 1;
  }

  public String getProgressUrl()
  {
    return this.progressUrl;
  }

  public boolean isPageDataBeforePageFinish(String key)
  {
    // Example: after a set with key k and true this returns true. After a clear of k, or after
    // release, it returns false, as it does for any empty key.
    if (!StringUtils.isEmpty(key) && this.pageDataBeforeFinish != null)
    {
      Boolean value = this.pageDataBeforeFinish.get(key);
      if (value == null)
        return false;
      return value.booleanValue();
    }
    return false;
  }

  @JavascriptInterface
  public void javascriptError(String detail1, String detail2, String detail3, String detail4, String detail5, String detail6, long numericDetail, String detail7)
  {
  }

  @JavascriptInterface
  public void javascriptStream(String stream)
  {
  }

  @JavascriptInterface
  public int lee()
  {
    return 1;
  }

  @JavascriptInterface
  public void log(String message)
  {
    // Unlike the platform bridge, JavaScript log messages are dropped unless the debug flag is on.
    if (TimeUtils.getInstance().debugLogEnabled.get())
    {
      this.logger.info("[log]" + message, new Object[0]);
    }
  }

  @JavascriptInterface
  public void logDebug(String message)
  {
  }

  @JavascriptInterface
  public void logInfo(String message)
  {
  }

  @JavascriptInterface
  public void logView(long number1, long number2, String text1, String text2, String text3, String text4, String text5, String text6, String text7, String text8, String text9, String text10, String text11, long number3, long number4, long number5, String text12, String text13, long number6, long number7, long number8, long number9, long number10, long number11, long number12, long number13, long number14, long number15, long number16, long number17, long number18, long number19, long number20, long number21)
  {
  }

  @JavascriptInterface
  public void onEvent(String eventId, String eventName)
  {
    // Forwarded without logging, unlike the platform bridge's onEvent.
    Statistics.onEvent(eventId, eventName);
  }

  @JavascriptInterface
  public void onMemberId(String memberId)
  {
    Statistics.setMemberId(memberId);
  }

  @JavascriptInterface
  public void onPageEnd(String pageId, String pageName)
  {
    Statistics.onPageEnd(pageId, pageName);
  }

  @JavascriptInterface
  public void onPageStart(String pageId, String pageName)
  {
    Statistics.onPageStart(pageId, pageName);
  }

  @JavascriptInterface
  public void pageData(String pageData)
  {
    this.logger.debug("js get page data:\n%s", new Object[] { pageData });
    if (StringUtils.isEmpty(pageData))
      return;
    PageDataEvent pageDataEvent = new PageDataEvent(pageData, this.webViewName);
    // Tagged with webViewName, which stays null until setWebViewName has been called.
    DataDispatcher.DataDispatcherHolder.INSTANCE.addPageData(pageDataEvent);
  }

  public void release()
  {
    // Removes every flag but keeps progressUrl and webViewName.
    if (this.pageDataBeforeFinish != null)
      this.pageDataBeforeFinish.clear();
  }

  public void setPageDataBeforePageFinished(String key, boolean value)
  {
    if (StringUtils.isEmpty(key))
      return;
    if (this.pageDataBeforeFinish != null)
      this.pageDataBeforeFinish.put(key, Boolean.valueOf(value));
  }

  public void setProgressUrl(String progressUrl)
  {
    this.progressUrl = progressUrl;
  }

  @JavascriptInterface
  public void setUserInfo(String userInfo)
  {
    // Checked first, so disabled user info is neither logged nor forwarded.
    if (!TimeUtils.getInstance().isUserInfoEnabled())
      return;
    MemberManager.setUserInfo(userInfo);
  }

  public void setWebViewName(String name)
  {
    // Same rule as the other bridge: "a" becomes "WebView@a", and any other name replaces it.
    if ((this.webViewName == null) || (!this.webViewName.equals("WebView@" + name)))
      this.webViewName = ("WebView@" + name);
  }

  @JavascriptInterface
  public void xhrData(String xhrData)
  {
    this.logger.debug("js get xhr data:\n%s", new Object[] { xhrData });
    // No emptiness check here: every payload becomes an XhrData.
    DataDispatcher.DataDispatcherHolder.INSTANCE.addXhrData(new XhrData(xhrData));
  }

  // Lazily created singleton instance.
  static final class UCJavaScriptBridgeHolder
  {
    /**
     * Created on the first getInstance call under the JVM's class-initialization lock, so
     * concurrent first callers share one object.
     */
    private static final WelvilioUCJavaScriptBridge INSTANCE = new WelvilioUCJavaScriptBridge();
  }
}
