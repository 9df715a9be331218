/*
 * Builds the upload envelope as one JSON object: the device fields inherited from
 * DeviceStatusEvent, the new-user and batched flags, and then event JSON strings grouped under
 * their type key.
 */
package com.ixnodor.agent.app.mobile.events;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The upload envelope (rumData): the device information, the new-user flag, the start of the
 * batch's window and the events of the batch grouped by their type key.
 */
public class DeviceEvent extends DeviceStatusEvent {
    public int newUser;
    public boolean batched;
    /**
     * LinkedHashMap keeps type keys in the order they were first inserted, so the groups appear in
     * the output in that order.
     */
    private Map<String, List<String>> events = new LinkedHashMap<String, List<String>>();

    /**
     * Writes into target's map, not this one's. The first event of a key creates its list, so
     * adding two "ajax" events gives one key holding both.
     */
    public void addEvent(DeviceEvent target, String typeKey, String eventJson) {
        List<String> list = target.events.get(typeKey);
        if (list == null) {
            list = new ArrayList<String>();
            target.events.put(typeKey, list);
        }
        list.add(eventJson);
    }

    @Override
    public String toString() {
        // app_key and app_version come from UploadManager's static fields at render time, and
        // startTime goes out as st.
        StringBuilder sb = new StringBuilder("{" +
                this.quote + "app_key" + this.quote + ":" + this.quote + UploadManager.appKey + this.quote + "," +
                this.quote + "app_version" + this.quote + ":" + this.quote + UploadManager.appVersion + this.quote + "," +
                this.quote + "device_id" + this.quote + ":" + this.quote + this.deviceId + this.quote + "," +
                this.quote + "name" + this.quote + ":" + this.quote + this.name + this.quote + "," +
                this.quote + "model" + this.quote + ":" + this.quote + this.model + this.quote + "," +
                this.quote + "os_version" + this.quote + ":" + this.quote + this.osVersion + this.quote + "," +
                this.quote + "manufacturer" + this.quote + ":" + this.quote + this.manufacturer + this.quote + "," +
                this.quote + "network_type" + this.quote + ":" + this.networkType + "," +
                this.quote + "locale" + this.quote + ":" + this.quote + this.locale + this.quote + "," +
                this.quote + "screen_density" + this.quote + ":" + this.screenDensity + "," +
                this.quote + "battery_level" + this.quote + ":" + this.batteryLevel + "," +
                this.quote + "cpu_load" + this.quote + ":" + this.cpuLoad + "," +
                this.quote + "total_memory" + this.quote + ":" + this.totalMemory + "," +
                this.quote + "free_storage" + this.quote + ":" + this.freeStorage + "," +
                this.quote + "new_user" + this.quote + ":" + this.newUser + "," +
                this.quote + "batched" + this.quote + ":" + this.batched + "," +
                this.quote + "st" + this.quote + ":" + this.startTime);
        // Each group becomes one more key whose array holds its strings joined by commas without
        // change, so every string must already be valid JSON. With no events the object ends after
        // st.
        for (Map.Entry<String, List<String>> e : events.entrySet()) {
            sb.append("," + this.quote + e.getKey() + this.quote + ":[" + TextUtils.join(",", e.getValue()) + "]");
        }
        return sb.append("}").toString();
    }
}
