/*
 * One action recorded on a trail page: its time, class and event.
 */
package com.welvilio.agent.android.business.entity;

public class FunctionBean {
	public long mStartTime;
	public String mClassName;
	public String mEvent;
}
