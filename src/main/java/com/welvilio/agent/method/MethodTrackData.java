package com.welvilio.agent.method;

import com.welvilio.agent.event.MethodEvent;

/** A traced app method: a click (type 5) with its owner and target view, or a network call (type 1). */
public class MethodTrackData extends MethodEvent {

	private String ownerName;
	private String targetName;
	private String targetId;
	private String url;
	private String uuid;

	public MethodTrackData() {
	}

	public MethodTrackData(String className, String methodName, int methodType, int eventType) {
		super(className, methodName, methodType, eventType);
	}

	public String getOwnerName() {
		return ownerName;
	}

	public String getTargetName() {
		return targetName;
	}

	public String getTargetId() {
		return targetId;
	}

	public String getUrl() {
		return url;
	}

	public String getUuid() {
		return uuid;
	}

	public void setTarget(String ownerName, String targetName, String targetId) {
		this.ownerName = ownerName;
		this.targetName = targetName;
		this.targetId = targetId;
	}
}
