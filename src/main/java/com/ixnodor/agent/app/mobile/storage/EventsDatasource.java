/*
 * Keeps two SQLite tables of the same shape, events and clickevents, each row holding an
 * autoincrement _id, a text payload, a type and a timestamp. saveEvent is the write path for
 * ordinary events: it first calls movePendingCrashAnr, which reads the "||"-joined key list from
 * CrashAnrPreferences and hands each pending payload to insertEvent, and then it queues the new
 * event's insert on a shared three-thread pool. insertEvent writes a row, reads it back, and only
 * then drops the matching preference entry and its key from the list, so a payload leaves the
 * preferences only after it is in the table. Readers fetch rows oldest first by _id and trim them
 * by _id or timestamp, and most methods return -1, 0 or an empty or partial list instead of
 * throwing.
 */
package com.ixnodor.agent.app.mobile.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welvilio.agent.android.engine.external.Instrumented;
import com.welvilio.agent.android.engine.external.SQLiteInstrumentation;
import com.ixnodor.agent.app.core.TimeSync;
import com.ixnodor.agent.app.log.Logger2;
import com.ixnodor.agent.app.mobile.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Stores events and click events in SQLite. Crash and ANR payloads go first to CrashAnrPreferences
 * and reach the events table when a later ordinary event is saved or an upload is flushed.
 */
@Instrumented
public class EventsDatasource {

    /**
     * Used both by the calling thread and by the executor threads that run queued inserts.
     */
    private SQLiteDatabase database;

    /**
     * Static, so every instance queues its ordinary inserts on the same three threads; queued
     * inserts can run at the same time, so _id order need not follow the order of saveEvent calls.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * Same order as the table definitions, so readEvent can read positions 0 to 3 from cursors
     * built with this array or with select *.
     */
    private String[] columns;

    private CrashAnrPreferences preferences;

    public EventsDatasource(Context context) {
        database = context.openOrCreateDatabase("ixnodor_events.db", Context.MODE_PRIVATE, null);
        // Both creates do nothing when the table exists, so constructing the class again keeps
        // earlier rows.
        database.execSQL("create table if not exists events (_id integer primary key autoincrement, event text, type text, timestamp integer)");
        database.execSQL("create table if not exists clickevents (_id integer primary key autoincrement, event text, type text, timestamp integer)");
        columns = new String[] { "_id", "event", "type", "timestamp" };
        // Singleton, so this instance shares the preference file and the key list with every other
        // user of CrashAnrPreferences.
        preferences = CrashAnrPreferences.getInstance();
    }

    /**
     * Uses "st" for nest_anr and "timestamp" for thread_breakdowns; type may be the preference
     * key, such as "nest_anr_6000". Any other type, a missing field or unparsable JSON falls back
     * to the corrected current time.
     */
    private long parseTimestamp(String type, String event) {

        try {
            if (type.contains("nest_anr")) {
                JSONObject obj = new JSONObject(event);
                return obj.optLong("st", TimeSync.getCorrectedTime());
            } else if (type.contains("thread_breakdowns")) {
                JSONObject obj = new JSONObject(event);
                return obj.optLong("timestamp", TimeSync.getCorrectedTime());
            }
        } catch (Exception e) {
        }
        return TimeSync.getCorrectedTime();
    }

    /**
     * Copies the cursor's current row; the caller must already have moved the cursor onto a row,
     * and positions 0 to 3 assume the order _id, event, type, timestamp.
     */
    private EventRecord readEvent(Cursor cursor) {
        EventRecord preparedEvent = new EventRecord();
        preparedEvent.setRowId(cursor.getLong(0));
        preparedEvent.setEvent(cursor.getString(1));
        preparedEvent.setType(cursor.getString(2));
        preparedEvent.setTimestamp(cursor.getLong(3));
        return preparedEvent;
    }

    /**
     * Inserts one row into events and returns it as read back, or null on any exception. A type
     * containing nest_anr or thread_breakdowns is treated as a preference key: the stored type
     * becomes the bare name, so thread_breakdowns_9 is stored as thread_breakdowns, and after a
     * confirmed insert that key's entry and list item are removed.
     */
    private EventRecord insertEvent(final String event, final String type,
            final long timestamp) {
        EventRecord preparedEvent = null;
        try {
            if (database == null) {
                return preparedEvent;
            }
            String _type = type;
            String preferenceKey = null;

            boolean isCrashAndAnr = false;
            if (type.contains("nest_anr")) {
                _type = "nest_anr";
                isCrashAndAnr = true;
                preferenceKey = type;
            } else if (type.contains("thread_breakdowns")) {
                _type = "thread_breakdowns";
                isCrashAndAnr = true;
                preferenceKey = type;
            } else {
                preferenceKey = null;
            }

            long rowId = -1;
            ContentValues values = new ContentValues();
            values.put("event", event);
            values.put("type", _type);
            values.put("timestamp", timestamp);
            if(database instanceof SQLiteDatabase){
                rowId = SQLiteInstrumentation.insert(database, "events", null,
                    values);
            }else{
                rowId = database.insert("events", null, values);
            }

            Cursor cursor = null;
            if(!(database instanceof SQLiteDatabase)){
                cursor = database.query("events", columns, "_id = " + rowId, null,
                    null, null, null);
            }else{
                cursor = SQLiteInstrumentation.query(database, "events", columns,
                        "_id = " + rowId, null, null, null, null);
            }
            // If the insert failed it returned -1, so no row matches, reading the empty cursor
            // throws, and the catch returns null before the preference entry is touched, leaving
            // the payload for the next movePendingCrashAnr.
            cursor.moveToFirst();

            preparedEvent = readEvent(cursor);
            cursor.close();

            if (isCrashAndAnr) {
                // Checking the read-back type against the collapsed name ties the removal to a row
                // that really holds this payload.
                if (preparedEvent != null
                        && preparedEvent.getType().equals(_type)) {
                    // If removal fails, both the entry and its key stay in place.
                    boolean isRemoved = preferences.removeValue(preferenceKey);

                    if (isRemoved) {
                        Logger2.debug("EventsDatasource", "~~insert_ remove crash_anr = " + preferenceKey);

                        String crashAnrKeys = preferences
                                .getValue("Ixnodor_Crash_ANR_Key_Array");

                        // The list starts with "||", so the first split element is empty and is
                        // skipped. Removing the last key leaves "", which movePendingCrashAnr treats
                        // as nothing pending.
                        String[] arrays = crashAnrKeys.split("\\|\\|");
                        StringBuffer newCrashAnrKeys = new StringBuffer();
                        // Example: removing nest_anr_5 from ||nest_anr_5||thread_breakdowns_9
                        // rebuilds ||thread_breakdowns_9, keeping the leading separator that
                        // saveEvent writes.
                        for (int i = 0; i < arrays.length; i++) {

                            if (arrays[i] != null && !arrays[i].equals("")) {
                                if (!preferenceKey.equals(arrays[i])) {
                                    newCrashAnrKeys.append("||" + arrays[i]);
                                }
                            }
                        }

                        // Written back even when the key was not in the list, in which case the
                        // list is rebuilt unchanged.
                        preferences.putValue("Ixnodor_Crash_ANR_Key_Array",
                                newCrashAnrKeys.toString());
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including the read-back of a missing row, gives null; an insert that
            // already happened is not undone.
            e.printStackTrace();
            return null;
        }

        return preparedEvent;
    }

    // Moves crash/ANR events kept in the preferences into the database
    public void movePendingCrashAnr() {
        // Runs on the calling thread. insertEvent catches its own exceptions, so one bad payload
        // does not stop the loop.
        String crashAnrKeys = preferences.getValue("Ixnodor_Crash_ANR_Key_Array");
        if (crashAnrKeys == null || crashAnrKeys.equals("")) {
            return;
        }

        // The leading || makes arrays[0] empty; each other element is a full key such as
        // nest_anr_6000, which insertEvent uses both as the type and as the preference key.
        String[] arrays = crashAnrKeys.split("\\|\\|");

        for (int i = 0; i < arrays.length; i++) {
            String event = preferences.getValue(arrays[i]);
            // A key whose entry is missing is skipped and stays in the list, since only
            // insertEvent removes keys from it.
            if (event != null) {
                // The timestamp comes from the payload's st or timestamp field when present, so a
                // moved row keeps the payload's time rather than the time of the move.
                insertEvent(event, arrays[i], parseTimestamp(arrays[i], event));
            }
        }
    }

    public int clearClickEvents() {
        if (database == null) {
            return -1;
        }

        int deletedRows = -1;
        try {
            if(database instanceof SQLiteDatabase){
                // A null where clause deletes every click row; -1 comes back if the delete throws.
                deletedRows = SQLiteInstrumentation.delete(database, "clickevents", null, new String[0]);
            }else{
                deletedRows = database.delete("clickevents", null, new String[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deletedRows;
    }

    public int deleteEventsUpTo(long id) {
        if (database == null) {
            return -1;
        }

        int deletedRows = -1;
        try {
            // Deletes every row whose _id is at most id: with rows 1 to 10 and id 4, rows 1 to 4
            // go and rows 5 to 10 stay.
            String whereClause = "_id<=  " + id;
            if(database instanceof SQLiteDatabase){
                deletedRows = SQLiteInstrumentation.delete(database, "events", whereClause, new String[0]);
            }else{
                deletedRows = database.delete("events", whereClause, new String[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deletedRows;
    }

    public int deleteEvent(long id) {
        // Binds id as a selection argument; unlike the other deletes it has no catch, so a failure
        // reaches the caller.
        return SQLiteInstrumentation.delete(database, "events", "_id = ?", new String[] { String.valueOf(id) });
    }

    /**
     * cutoffTime is compared directly with the stored timestamp, so pass an absolute cutoff time.
     * Rows of the given type are kept whatever their age.
     */
    public int deleteEventsOlderThanExcludingType(long cutoffTime, String type) {
        if (database == null) {
            return -1;
        }
        int deletedRows = -1;
        try {
            // type is bound as an argument and cutoffTime is concatenated. Rows with a null type
            // are also kept, because in SQL null != ? is not true.
            String whereClause = "timestamp < " + cutoffTime + " and type != ?";
            if(database instanceof SQLiteDatabase){
                deletedRows = SQLiteInstrumentation.delete(database, "events", whereClause, new String[] { type });
            }else{
                deletedRows = database.delete("events", whereClause, new String[] { type });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deletedRows;
    }

    public List<EventRecord> queryEvents(int limit) {
        List<EventRecord> events = new ArrayList<EventRecord>();
        // Oldest rows come first. limit goes straight into the SQL, where 0 returns no rows and a
        // negative value means no upper bound in SQLite.
        String query = "select * from events order by _id ASC limit " + limit;
        Cursor cursor = null;
        try {
            if(!(database instanceof SQLiteDatabase)){
                cursor = database.rawQuery(query, null);
            }else{
                cursor = SQLiteInstrumentation.rawQuery(database, query, null);
            }

            DeviceInfo.isNotWifi();

            // On an empty result isAfterLast is already true after moveToFirst, so the loop adds
            // nothing.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                events.add(readEvent(cursor));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            // After a failure with an open cursor, the rows read so far are returned once finally
            // has closed the cursor.
            if (cursor == null) {
                return events;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return events;
    }

    /**
     * Only the exact types thread_breakdowns and nest_anr are parked in preferences under a fresh
     * key instead of the table. Any other type first moves pending payloads into the table on this
     * thread, then queues its own insert, so the method returns before that row exists.
     * synchronized stops the key list's read-modify-write and the pending move from overlapping
     * across calls on one instance.
     */
    public synchronized void saveEvent(final String event, final String type, final long timestamp) {

        try {
            if (preferences == null) {
                preferences = CrashAnrPreferences.getInstance();
            }

            if (type.equals("thread_breakdowns") || type.equals("nest_anr")) {
                // The suffix is millis plus nanoTime, not a readable time; nothing reads it as a
                // time, and parseTimestamp takes the time from the payload instead.
                String preferenceKey = type + "_" + (System.currentTimeMillis() + System.nanoTime());

                if (preferenceKey != null && !preferenceKey.equals("")
                        && preferences.putValue(preferenceKey, event)) {
                    String crashAnrKeys = preferences.getValue("Ixnodor_Crash_ANR_Key_Array");
                    StringBuffer newCrashAnrKeys = new StringBuffer();
                    // Example: an empty or absent list becomes ||nest_anr_123, and a later save
                    // makes it ||nest_anr_123||thread_breakdowns_456; insertEvent and
                    // movePendingCrashAnr expect the leading ||.
                    if (null != crashAnrKeys && !crashAnrKeys.equals("")) {
                        newCrashAnrKeys.append(crashAnrKeys + "||");
                        newCrashAnrKeys.append(preferenceKey);
                    } else {
                        newCrashAnrKeys.append("||" + preferenceKey);
                    }

                    preferences.putValue("Ixnodor_Crash_ANR_Key_Array", newCrashAnrKeys.toString());
                }

            } else {
                // Pending payloads are inserted before this event's task is queued, so they get
                // lower _ids than this event, though inserts queued earlier may still be running.
                movePendingCrashAnr();
                // The insert runs after saveEvent returns and outside its lock, and its result,
                // including null for a failed insert, is dropped.
                executor.execute(new Runnable(){
                    @Override
                    public void run(){
                        insertEvent(event,type,timestamp);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares with the stored type exactly, so bare names such as nest_anr match moved crash rows
     * while full preference keys never do. A failed query gives false.
     */
    public boolean hasEventOfType(String type) {
        int count = 0;
        Cursor cursor = null;
        try {
            String query = "select COUNT(_id) FROM events where type=? ";
            if(!(database instanceof SQLiteDatabase)){
                cursor = database
                    .rawQuery(query, new String[] { type });
            }else{
                cursor = SQLiteInstrumentation.rawQuery(database,
                    query, new String[] { type });
            }
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return (count == 0) ? false : true;
    }

    /**
     * A failed query yields 0 and logs nothing, so 0 does not prove the table is empty.
     */
    public int countEvents() {
        int count = 0;
        Cursor cursor = null;
        try {
            if(!(database instanceof SQLiteDatabase)){
                cursor = database.rawQuery(
                        "select COUNT(_id) FROM events", null);
            }else{
                cursor = SQLiteInstrumentation.rawQuery(database,
                        "select COUNT(_id) FROM events", null);
            }
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    public int deleteEventsOlderThan(long cutoffTime) {
        if (database == null) {
            return -1;
        }
        int deletedRows = -1;
        try {
            // Removes old rows of every type. The test is strict, so a row whose timestamp equals
            // cutoffTime stays.
            String whereClause = "timestamp < " + cutoffTime;
            if(database instanceof SQLiteDatabase){
                deletedRows = SQLiteInstrumentation.delete(database, "events", whereClause, new String[0]);
            }else{
                deletedRows = database.delete("events", whereClause, new String[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deletedRows;
    }

    // Click Event
    // **************************************************************************************//
    public List<EventRecord> queryClickEvents(int limit) {
        // Same paging as queryEvents but over clickevents, which in this class is filled only by
        // insertClickEvent and never receives crash or ANR payloads.
        List<EventRecord> events = new ArrayList<EventRecord>();
        String query = "select * from clickevents order by _id ASC limit " + limit;
        Cursor cursor = null;
        try {
            if(!(database instanceof SQLiteDatabase)){
                cursor = database.rawQuery(query, null);
            }else{
                cursor = SQLiteInstrumentation.rawQuery(database, query, null);
            }

            DeviceInfo.isNotWifi();

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                events.add(readEvent(cursor));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            if (cursor == null) {
                return events;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return events;
    }

    /**
     * Stores one click event; its type goes in the type column.
     */
    public void insertClickEvent(String event, String type,
            long timestamp) {
        // Writes straight to clickevents on the calling thread, with no executor and no preference
        // step. Failures are logged and swallowed, and the new row id is not returned.
        try {
            ContentValues values = new ContentValues();
            values.put("event", event);
            values.put("type", type);
            values.put("timestamp", timestamp);
            if(!(database instanceof SQLiteDatabase)){
                database.insert("clickevents", null, values);
            }else{
                SQLiteInstrumentation.insert(database, "clickevents", null,
                        values);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.info("[IXNODOR]", "clickInsert exception : " + e.toString());
        }
    }

    /**
     * Like countEvents but for clickevents, and it logs the result, which is also 0 when the query
     * fails.
     */
    public int countClickEvents() {
        int count = 0;
        Cursor cursor = null;
        try {
            if(!(database instanceof SQLiteDatabase)){
                cursor = database.rawQuery(
                        "select COUNT(_id) FROM clickevents", null);
            }else{
                cursor = SQLiteInstrumentation.rawQuery(database,
                        "select COUNT(_id) FROM clickevents", null);
            }
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger2.info("[IXNODOR]", "getClickEventsCount : " + count);
        return count;
    }

    public int deleteClickEventsUpTo(long id) {
        if (database == null) {
            return -1;
        }

        int deletedRows = -1;
        try {
            // Same bound as deleteEventsUpTo: rows with _id up to and including id are removed.
            String whereClause = "_id<=  " + id;
            if(database instanceof SQLiteDatabase){
                deletedRows = SQLiteInstrumentation.delete(database, "clickevents", whereClause, new String[0]);
            }else{
                deletedRows = database.delete("clickevents", whereClause, new String[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deletedRows;
    }

    public int deleteClickEventsOlderThan(long cutoffTime) {
        if (database == null) {
            return -1;
        }
        int deletedRows = -1;
        try {
            // Strict comparison, so click rows stamped exactly at cutoffTime are kept.
            String whereClause = "timestamp < " + cutoffTime;
            if(database instanceof SQLiteDatabase){
                deletedRows = SQLiteInstrumentation.delete(database, "clickevents", whereClause, new String[0]);
            }else{
                deletedRows = database.delete("clickevents", whereClause, new String[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deletedRows;
    }
    // **************************************************************************************//

}
