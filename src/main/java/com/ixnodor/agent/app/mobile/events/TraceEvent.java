/*
 * Records one traced method call on a thread and serializes it as a JSON object string with short
 * keys.
 */
package com.ixnodor.agent.app.mobile.events;

import java.util.HashMap;

public class TraceEvent extends DelayedEvent {
    private static HashMap<Long, TraceEvent> traceRegistry = new HashMap<Long, TraceEvent>();
    private static Object lock = new Object();
    /**
     * startTime and duration default to -1, so an unfilled trace writes "st":-1,"du":-1.
     */
    public long startTime = -1;
    public long duration = -1;
    public boolean isSystemMethod = false;
    public long threadId = 0;
    public String threadName = "";
    public String threadClassName = "";
    public String methodName = "";
    public String viewClassName = "";
    public String traceType = "";

    @Override
    public String toString()
    {
        // isSystemMethod is written as bare true or false. threadId is numeric but written quoted:
        // threadId 42 gives "tid":"42". Thread, class, method and view names are inserted without
        // escaping.
        return ("{" +
                this.quote + "st" + this.quote + ":" + this.startTime + "," +
                this.quote + "du" + this.quote + ":" + this.duration + "," +
                this.quote + "ism" + this.quote + ":" + this.isSystemMethod + "," +
                this.quote + "tid" + this.quote + ":" + this.quote + this.threadId + this.quote + "," +
                this.quote + "tn" + this.quote + ":" + this.quote + this.threadName + this.quote + "," +
                this.quote + "tcn" + this.quote + ":" + this.quote + this.threadClassName + this.quote + "," +
                this.quote + "mn" + this.quote + ":" + this.quote + this.methodName + this.quote + "," +
                this.quote + "vcn" + this.quote + ":" + this.quote + this.viewClassName + this.quote + "," +
                this.quote + "tp" + this.quote + ":" + this.quote + this.traceType + this.quote +
                "}");
    }
}
