/*
 * Describes one page view and renders it as a JSON-style object by joining its fields with the
 * inherited quote string. toString reads the session id and the shared AgentContext.currentEvent
 * each time it is called, so the same object can render differently over time.
 */
package com.ixnodor.agent.app.mobile.events;

public class PageViewEvent extends DelayedEvent {
	public long timestamp;
	public String pageName = "N";
	public String pageType = "N";
	public String extraInfo = "N";
	public String viewEvent;
	public String prePageName = "";
	public String viewClass;
	public long duration = 0;


	@Override
	public String toString() {
		// With no current event set, target_name and event_tag fall back to StartupPage and
		// Startup; duration and timestamp are written as bare numbers.
		return "{"
		+ quote+"page_name" + quote + ":" + quote + pageName + quote + ","
		+ quote+"view_class" + quote + ":" + quote + viewClass + quote + ","
		+ quote + "ses_id" + quote + ":" + quote + SessionEvent.currentSessionId() + quote + ","
		+ quote+"extra_info" + quote + ":" + quote + extraInfo + quote + ","
		+ quote+"view_event"+quote+":"+quote+viewEvent+quote+","
		+ quote+"pre_cn"+quote+":"+quote+prePageName+quote+","
		+ quote+"target_name"+quote+":"+quote+(AgentContext.currentEvent!=null?AgentContext.currentEvent.targetName:"StartupPage")+quote+","
		+ quote+"event_tag"+quote+":"+quote+(AgentContext.currentEvent!=null?AgentContext.currentEvent.eventTag:"Startup")+quote+","
		+ quote+"duration"+quote+":"+duration + ","
		+ quote+"timestamp" + quote + ":" + timestamp + "}";
	}


}
