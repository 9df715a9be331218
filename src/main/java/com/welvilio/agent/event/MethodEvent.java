package com.welvilio.agent.event;

import android.os.Looper;
import android.os.SystemClock;

import java.io.Serializable;

/**
 * One traced call: which method of which class or object, begin (0) or end (1), when (uptime ms)
 * and on which thread. The phase is also kept as the status that the user trail reads.
 */
public class MethodEvent implements Serializable {

	private long timestamp;
	private long threadId;
	private String className;
	private String methodName;
	private String objectName;
	private String threadName;
	private int methodType;
	private int eventType;
	private int threadType;
	private int status;

	public MethodEvent() {
	}

	/** An event of the current thread at the current time, with status equal to the phase. */
	protected MethodEvent(String className, String methodName, int methodType, int eventType) {
		this.className = className;
		this.methodName = methodName;
		this.methodType = methodType;
		this.eventType = eventType;
		this.status = eventType;
		this.timestamp = SystemClock.uptimeMillis();
		Thread thread = Thread.currentThread();
		this.threadId = thread.getId();
		this.threadName = thread.getName();
		this.threadType = Looper.myLooper() != Looper.getMainLooper() ? 1 : 0;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public long getTime() {
		return timestamp;
	}

	public long getThreadId() {
		return threadId;
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getEvent() {
		return methodName;
	}

	public String getObjectName() {
		return objectName;
	}

	public String getThreadName() {
		return threadName;
	}

	public int getMethodType() {
		return methodType;
	}

	public int getType() {
		return methodType;
	}

	public int getEventType() {
		return eventType;
	}

	public int getThreadType() {
		return threadType;
	}

	public int getStatus() {
		return status;
	}

	public void setName(String objectName) {
		this.objectName = objectName;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public void setEventType(int eventType) {
		this.eventType = eventType;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setThreadType(int threadType) {
		this.threadType = threadType;
	}
}
