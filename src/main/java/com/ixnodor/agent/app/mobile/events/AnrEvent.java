/*
 * Holds the fields of one ANR report and turns them into a single JSON object string by
 * concatenating keys and values with the inherited quote character. Numeric fields go out bare and
 * string fields go out between quotes. The session id is not stored on the event but looked up
 * when the string is built.
 */
package com.ixnodor.agent.app.mobile.events;

public class AnrEvent extends DelayedEvent {
    public String anrId = "";
    public long startTime = 0;
    public int appState = 1;//应用状态
    public String activity = "";//当前activity
    public String sdCardRaw = "";
    public String anrLog = "";
    public String anrTrace = "";//anr trace
    public String anrThreads = "";//线程信息
    public String anrTrackRaw = "";
    public long memFree = 0;//可用内存
    public int cpuUsed = 0;//cpu利用率
    public String screenName = "";//当前界面名称
    public String rom = "";
    public String description = "";
    public String serial = "";

    @Override
    public String toString() {
        // Read at serialization time, so ses_id reflects the session active when toString runs. It
        // is an empty string when UploadManager has no crash recorder.
        String sessionId = SessionEvent.currentSessionId();
        // description and serial are not written. With anrId "a1", startTime 5 and appState 1, the
        // output begins {"anr_id":"a1","st":5,"ia":1,...
        return ("{" +
                this.quote + "anr_id" + this.quote + ":" + this.quote + this.anrId + this.quote + "," +
                this.quote + "st" + this.quote + ":" + this.startTime + "," +
                this.quote + "ia" + this.quote + ":" + this.appState + "," + // 应用状态
                this.quote + "ses_id" + this.quote + ":" + this.quote + sessionId + this.quote + "," +
                this.quote + "sn" + this.quote + ":" + this.quote + this.screenName + this.quote + "," +
                this.quote + "rom" + this.quote + ":" + this.quote + this.rom + this.quote + "," +
                this.quote + "mem_free" + this.quote + ":" + this.memFree + "," +
                this.quote + "cpu_used" + this.quote + ":" + this.cpuUsed + "," +
                this.quote + "at" + this.quote + ":" + this.quote + this.activity + this.quote + "," +
                this.quote + "sd_raw" + this.quote + ":" + this.quote + this.sdCardRaw + this.quote + "," +
                this.quote + "alc" + this.quote + ":" + this.quote + this.anrLog + this.quote + "," +
                this.quote + "alt" + this.quote + ":" + this.quote + this.anrTrace + this.quote + "," +
                this.quote + "ath" + this.quote + ":" + this.quote + this.anrThreads + this.quote + "," +
                this.quote + "atr" + this.quote + ":" + this.quote + this.anrTrackRaw + this.quote +
                "}");
    }
}
