/*
 * Plain data holder for one device and performance sample. It overrides no toString, so printing
 * it gives Object's default text rather than JSON like its sibling events.
 */
package com.ixnodor.agent.app.mobile.events;

public class DeviceStatusEvent
        extends DelayedEvent {
    public String name = "";
    public String model = "";
    public String osVersion = "";
    public String manufacturer = "";
    public int networkType = 0;
    public String carrier = "";
    public int orientation = 0;
    /**
     * Starts at 1 while every other numeric field here starts at 0.
     */
    public int screenDensity = 1;
    public float batteryLevel = 0.0F;
    public long totalMemory = 0L;
    public float cpuLoad = 0.0F;
    public long freeStorage = 0L;
    public String locale = "";
    public long startTime = 0L;
    public long endTime = 0L;
    public long durationMicro = 0L;
    public float fps = 0.0F;
    public float jankRate = 0.0F;
    public long usedMemory = 0L;
    public long maxMemory = 0L;
    public long threadCount = 0L;
    public float txRate = 0.0F;
    public float rxRate = 0.0F;
    public int sampleCount = 0;
    public String deviceId = "";
}
