/*
 * Checks that the bitmap, URL-connection and SQLite instrumentation hooks hand back exactly what
 * the underlying platform calls return, so wrapping a call does not change its result. Robolectric
 * supplies the platform classes and a plain Application.
 */
package com.welvilio.agent.android.engine.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PassThroughHooksTest {

    @Test
    public void hooksReturnThePlatformsResult() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 7 by 5 bitmap encoded as PNG gives known dimensions to check after decoding.
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decoding only fills the options' out fields and returns no
        // bitmap, so the width is read from opts.
        opts.inJustDecodeBounds = true;
        BitmapFactoryInstrumentation.decodeStream(new ByteArrayInputStream(png.toByteArray()), null, opts);
        assertEquals(7, opts.outWidth);
        assertEquals(5, BitmapFactoryInstrumentation.decodeByteArray(png.toByteArray(), 0, png.size()).getHeight());

        URLConnection con = new URL("https://example.com/x").openConnection();
        // assertSame needs the hook to return the very connection object it was given, not a
        // wrapper around it.
        assertSame(con, (HttpURLConnection) HttpInstrumentation.openConnection(con));

        // A null path gives an in-memory database, so each run starts from an empty table.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE events (v TEXT)");
        ContentValues values = new ContentValues();
        values.put("v", "a");
        // insert returns the new row id, which is 1 for the first row of a fresh table.
        assertEquals(1, SQLiteInstrumentation.insert(db, "events", null, values));
        Cursor cursor = SQLiteInstrumentation.query(db, "events", new String[] {"v"}, null, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("a", cursor.getString(0));
        cursor.close();
        cursor = SQLiteInstrumentation.rawQuery(db, "SELECT * FROM events", null);
        assertEquals(1, cursor.getCount());
        cursor.close();
        // delete returns the number of rows removed: the single row inserted above.
        assertEquals(1, SQLiteInstrumentation.delete(db, "events", "v = ?", new String[] {"a"}));
    }
}
