/*
 * Receives what web pages report through the JS bridges. Page timings are converted and handed to
 * ViewLoadManager at once, while XHR and error records queue in two bounded lists until the
 * uploader drains them. Both lists are shared between callers, and add and drain lock on the list
 * itself.
 */
package com.welvilio.agent.android.engine.webview;

import com.welvilio.agent.android.business.entity.ReceivedData;
import com.welvilio.agent.android.engine.network.websocket.PageDataEvent;
import com.welvilio.agent.data.XhrData;
import com.welvilio.agent.log.AgentLog;
import com.welvilio.agent.viewload.ViewLoadManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes what the JS bridges receive from pages: page timings go to the view-load measure, XHR and
 * error data wait for the next upload.
 */
public final class DataDispatcher {

	/**
	 * Cap per list: at 200 the oldest entry is removed before a new one is added, so a burst of
	 * 250 records keeps only the last 200.
	 */
	private static final int MAX_DATA = 200;

	private final List<XhrData> xhrData = new ArrayList<XhrData>();
	private final List<Object> errorData = new ArrayList<Object>();

	private DataDispatcher() {
	}

	public void addErrorData(String error) {
		// Errors are parsed with XhrData.parse but go into the error list, not the XHR list.
		add(errorData, XhrData.parse(error));
	}

	public void addXhrData(XhrData xhr) {
		add(xhrData, xhr);
	}

	public void addPageData(PageDataEvent event) {
		ReceivedData.PDBean page = event.toPDBean();
		// toPDBean returns null when the JSON does not parse or lacks ns, lee or url; such data is
		// logged and dropped.
		if (page == null) {
			AgentLog.getInstance().error("page data from %s is no page timing", event.getWebViewName());
			return;
		}
		ViewLoadManager.Holder.INSTANCE.addH5Page(page);
	}

	public List<XhrData> drainXhrData() {
		return drain(xhrData);
	}

	public List<Object> drainErrorData() {
		return drain(errorData);
	}

	private static <T> void add(List<T> list, T item) {
		synchronized (list) {
			if (list.size() >= MAX_DATA) {
				list.remove(0);
			}
			list.add(item);
		}
	}

	private static <T> List<T> drain(List<T> list) {
		synchronized (list) {
			// Copying and clearing under the same lock means each record is drained exactly once.
			List<T> drained = new ArrayList<T>(list);
			list.clear();
			return drained;
		}
	}

	public static final class DataDispatcherHolder {
		public static final DataDispatcher INSTANCE = new DataDispatcher();
	}
}
