/*
 * Plain mutable holder for one row of the events or clickevents table: rowId is the row's _id, and
 * the other fields mirror the event, type and timestamp columns, with no checks on values.
 */
package com.ixnodor.agent.app.mobile.storage;

public class EventRecord {

    private long timestamp;
    
    private long rowId;

    private String type;

    private String event;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEvent() {
        return event;
    }

    public String getType() {
        return type;
    }
}
