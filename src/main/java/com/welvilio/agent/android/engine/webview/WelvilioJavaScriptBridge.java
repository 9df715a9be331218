/*
 * Exposes methods that JavaScript in a WebView can call, and turns page-side reports into agent
 * data. Error, page and XHR payloads are logged at debug level and handed to the DataDispatcher
 * singleton, with page data tagged by the current WebView name. Events, member ids and page start
 * and end go to Statistics. User info goes to MemberManager only while TimeUtils reports it
 * enabled. A single shared instance comes from getInstance, so the last setWebViewName call
 * decides the tag on all later page data.
 */
package com.welvilio.agent.android.engine.webview;

import android.webkit.JavascriptInterface;

import com.welvilio.agent.android.Statistics;
import com.welvilio.agent.android.engine.network.websocket.PageDataEvent;
import com.welvilio.agent.config.TimeUtils;
import com.welvilio.agent.data.XhrData;
import com.welvilio.agent.log.AgentLog;
import com.welvilio.agent.logging.AgentLogger;
import com.welvilio.agent.member.MemberManager;
import com.welvilio.agent.util.StringUtils;

public class WelvilioJavaScriptBridge
{
  private AgentLogger logger = AgentLog.getLogger();
  /**
   * Holds the name with its WebView@ prefix. It is null until setWebViewName is first called, and
   * page data that arrives before then is tagged with null.
   */
  private String webViewName;

  /**
   * Private, so the holder's instance is the only one created.
   */
  private WelvilioJavaScriptBridge()
  {
  }

  public static WelvilioJavaScriptBridge getInstance()
  {
    return JavaScriptBridgeHolder.INSTANCE;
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

  @JavascriptInterface
  public int dcles()
  {
    return 1;
  }

  @JavascriptInterface
  public void errorData(String errorData)
  {
    this.logger.debug("js get error data:\n%s", new Object[] { errorData });
    // Passed on as the raw string with no emptiness check, unlike pageData.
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
    this.logger.info("[log]%s", new Object[] { message });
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
    this.logger.debug("js onEvent:\n id: %s name: %s", new Object[] { eventId, eventName });
    // Forwarded unchanged after logging, with no null or empty check.
    Statistics.onEvent(eventId, eventName);
  }

  @JavascriptInterface
  public void onMemberId(String memberId)
  {
    this.logger.debug("js onMemberId:\n%s", new Object[] { memberId });
    // The id goes to Statistics as given, so an empty string from JavaScript is passed on too.
    Statistics.setMemberId(memberId);
  }

  @JavascriptInterface
  public void onPageEnd(String pageId, String pageName)
  {
    this.logger.debug("js onPageEnd:\n id: %s name: %s", new Object[] { pageId, pageName });
    Statistics.onPageEnd(pageId, pageName);
  }

  @JavascriptInterface
  public void onPageStart(String pageId, String pageName)
  {
    this.logger.debug("js onPageStart:\n id: %s name: %s", new Object[] { pageId, pageName });
    Statistics.onPageStart(pageId, pageName);
  }

  @JavascriptInterface
  public void pageData(String pageData)
  {
    this.logger.debug("js get page data:\n%s", new Object[] { pageData });
    // Payloads that StringUtils reports as empty are dropped before an event is built, although
    // the debug line above has already logged them.
    if (StringUtils.isEmpty(pageData))
      return;
    // Reads webViewName at call time, so a later rename does not affect events already dispatched.
    PageDataEvent pageDataEvent = new PageDataEvent(pageData, this.webViewName);
    DataDispatcher.DataDispatcherHolder.INSTANCE.addPageData(pageDataEvent);
  }

  @JavascriptInterface
  public void setUserInfo(String userInfo)
  {
    this.logger.debug("js setUserInfo:\n%s", new Object[] { userInfo });
    // The debug line above runs even when user info is disabled; only the hand-off to
    // MemberManager is skipped.
    if (!TimeUtils.getInstance().isUserInfoEnabled())
      return;
    MemberManager.setUserInfo(userInfo);
  }

  public void setWebViewName(String name)
  {
    // Prefixes once: "a" becomes "WebView@a", and a second call with "a" leaves it unchanged. Any
    // other name, even one contained in the current value, replaces it.
    if ((this.webViewName == null) || (!this.webViewName.equals("WebView@" + name)))
      this.webViewName = ("WebView@" + name);
  }

  @JavascriptInterface
  public void xhrData(String xhrData)
  {
    this.logger.debug("js get xhr data:\n%s", new Object[] { xhrData });
    // Unlike pageData, every payload, empty or not, is wrapped in an XhrData and dispatched.
    DataDispatcher.DataDispatcherHolder.INSTANCE.addXhrData(new XhrData(xhrData));
  }

  // Lazily created singleton instance.
  static final class JavaScriptBridgeHolder
  {
    /**
     * Built when the holder class is first initialized, on the first getInstance call. The JVM's
     * class initialization makes concurrent first calls share that one object.
     */
    private static final WelvilioJavaScriptBridge INSTANCE = new WelvilioJavaScriptBridge();
  }
}
