/*
 * Carries one crash record and offers two JSON serializations built by string concatenation.
 * toJsonString writes the targetName and eventTag stored on the event. toString instead takes them
 * from AgentContext.currentContext at call time, falling back to startup values, and adds the
 * three session-set fields. Both write the same remaining keys in the same order, numbers bare and
 * strings quoted.
 */
package com.ixnodor.agent.app.mobile.events;

public class CrashEvent extends DelayedEvent {
    public String className = "";
    public String methodName = "";
    public String lineNumber = "";
    public String sessionId = "";
    /**
     * crashType and isThreadBreak start at 1 while the other numeric fields start at 0.
     */
    public int crashType = 1;
    /**
     * No initializer, so collectTime is 0 until set, and collect_time is then written as 0.
     */
    public long collectTime;
    public int isThreadBreak = 1;
    public String cpuArch = "";
    public String trackDetails = "";
    public String nativeTrack = "";
    public String crashName = "";
    public String screenshot = "";
    public long timestamp = 0;
    public long memFree = 0;//可用内存
    public int cpuUsed = 0;//cpu利用率
    /**
     * sessionSet, sessionStart and sessionEnd reach the output only through toString, as s_set,
     * s_st and s_et.
     */
    public int sessionSet = 0;
    public long sessionStart = 0;
    public long sessionEnd = 0;
    public String targetName = "";
    public String eventTag = "";

    /**
     * Uses this event's own targetName and eventTag fields and leaves out s_set, s_st and s_et.
     * lineNumber is a String, so lineNum is written quoted, for example "lineNum":"42".
     */
    public String toJsonString() {
        return ("{" +
                this.quote + "class_name" + this.quote + ":" + this.quote + this.className + this.quote + "," +
                this.quote + "method_name" + this.quote + ":" + this.quote + this.methodName + this.quote + "," +
                this.quote + "lineNum" + this.quote + ":" + this.quote + this.lineNumber + this.quote + "," +
                this.quote + "ses_id" + this.quote + ":" + this.quote + this.sessionId + this.quote + "," +
                this.quote + "crash_type" + this.quote + ":" + this.crashType + "," +
                this.quote + "cpu_arch" + this.quote + ":" + this.quote + this.cpuArch + this.quote + "," +
                this.quote + "mem_free" + this.quote + ":" + this.memFree + "," +
                this.quote + "cpu_used" + this.quote + ":" + this.cpuUsed + "," +
                this.quote + "native_track" + this.quote + ":" + this.quote + this.nativeTrack + this.quote + "," +
                this.quote + "track_details" + this.quote + ":" + this.quote + this.trackDetails + this.quote + "," +
                this.quote + "target_name" + this.quote + ":" + this.quote + this.targetName + this.quote + "," +
                this.quote + "event_tag" + this.quote + ":" + this.quote + this.eventTag + this.quote + "," +
                this.quote + "crash_name" + this.quote + ":" + this.quote + this.crashName + this.quote + "," +
                this.quote + "screenshot" + this.quote + ":" + this.quote + this.screenshot + this.quote + "," +
                this.quote + "is_thread_break" + this.quote + ":" + this.isThreadBreak + "," +
                this.quote + "timestamp" + this.quote + ":" + this.timestamp + "," +
                this.quote + "collect_time" + this.quote + ":" + this.collectTime +
                "}"
        );
    }

    @Override
    public String toString() {
        // With no current context the crash is attributed to "StartupPage" with tag "Startup". The
        // event's own targetName and eventTag fields are ignored here.
        String targetName = AgentContext.currentContext == null ? "StartupPage" : AgentContext.currentContext.targetName;
        String eventTag = AgentContext.currentContext == null ? "Startup" : AgentContext.currentContext.eventTag;
        // Key order matches toJsonString except that s_set, s_st and s_et follow ses_id. For
        // example, sessionSet 1 gives ..."ses_id":"x","s_set":1,"s_st":0,...
        return ("{" +
                this.quote + "class_name" + this.quote + ":" + this.quote + this.className + this.quote + "," +
                this.quote + "method_name" + this.quote + ":" + this.quote + this.methodName + this.quote + "," +
                this.quote + "lineNum" + this.quote + ":" + this.quote + this.lineNumber + this.quote + "," +
                this.quote + "ses_id" + this.quote + ":" + this.quote + this.sessionId + this.quote + "," +
                this.quote + "s_set" + this.quote + ":" + this.sessionSet + "," +
                this.quote + "s_st" + this.quote + ":" + this.sessionStart + "," +
                this.quote + "s_et" + this.quote + ":" + this.sessionEnd + "," +
                this.quote + "crash_type" + this.quote + ":" + this.crashType + "," +
                this.quote + "cpu_arch" + this.quote + ":" + this.quote + this.cpuArch + this.quote + "," +
                this.quote + "mem_free" + this.quote + ":" + this.memFree + "," +
                this.quote + "cpu_used" + this.quote + ":" + this.cpuUsed + "," +
                this.quote + "native_track" + this.quote + ":" + this.quote + this.nativeTrack + this.quote + "," +
                this.quote + "track_details" + this.quote + ":" + this.quote + this.trackDetails + this.quote + "," +
                this.quote + "target_name" + this.quote + ":" + this.quote + targetName + this.quote + "," +
                this.quote + "event_tag" + this.quote + ":" + this.quote + eventTag + this.quote + "," +
                this.quote + "crash_name" + this.quote + ":" + this.quote + this.crashName + this.quote + "," +
                this.quote + "screenshot" + this.quote + ":" + this.quote + this.screenshot + this.quote + "," +
                this.quote + "is_thread_break" + this.quote + ":" + this.isThreadBreak + "," +
                this.quote + "timestamp" + this.quote + ":" + this.timestamp + "," +
                this.quote + "collect_time" + this.quote + ":" + this.collectTime +
                "}"
        );
    }
}
