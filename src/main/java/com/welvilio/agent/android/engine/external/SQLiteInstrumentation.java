/*
 * Hooks that stand in for SQLiteDatabase calls and forward their arguments to the given database
 * unchanged. Each returns the database's own result, so insert's row id (-1 on error), the cursors
 * and delete's row count reach the caller as before.
 */
package com.welvilio.agent.android.engine.external;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Pass-through hooks for SQLiteDatabase: each returns the database's own result. */
public final class SQLiteInstrumentation {

	private SQLiteInstrumentation() {
	}

	public static long insert(SQLiteDatabase db, String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public static Cursor query(SQLiteDatabase db, String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy) {
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public static int delete(SQLiteDatabase db, String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	/**
	 * The selection args bind to the ? placeholders in sql, just as with a direct rawQuery.
	 */
	public static Cursor rawQuery(SQLiteDatabase db, String sql, String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}
}
