/*
 * Offers string get, put and remove on one private preference file, with one instance and one file
 * handle kept in static fields. The constructor binds the file through UploadManager.context, so
 * that context must be set before the first getInstance call. When the handle is null, each method
 * logs a debug message and returns null or false instead of touching the file. Writes use commit,
 * so they finish before returning and report whether they succeeded.
 */
package com.ixnodor.agent.app.mobile.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnodor.agent.app.log.Logger2;
import com.ixnodor.agent.app.mobile.events.UploadManager;

/**
 * Lazily created singleton over the "Ixnodor_Crash_ANR" preference file, where crash and ANR
 * payloads wait until EventsDatasource copies them into the database.
 */
public class CrashAnrPreferences {
  private static CrashAnrPreferences crashPreferences;
  private static SharedPreferences mSharedPreferences;

  private CrashAnrPreferences() {
      if (mSharedPreferences == null) {
          mSharedPreferences =
                  UploadManager.context.getSharedPreferences("Ixnodor_Crash_ANR",
                          Context.MODE_PRIVATE);
      }
  }

  public static CrashAnrPreferences getInstance() {
      if (crashPreferences == null) {
          crashPreferences = new CrashAnrPreferences();
      }

      return crashPreferences;
  }

  public String getValue(String key) {
      String value = null;
      if (mSharedPreferences != null) {
          // Returns null for a key that was never written or has since been removed.
          value = mSharedPreferences.getString(key, null);
      } else {
          Logger2.debug("[IXNODOR]", "mSharedPreferences is null.");
      }

      return value;
  }

  public boolean putValue(String key, String value) {
      boolean success = false;
      if (mSharedPreferences != null) {
          SharedPreferences.Editor editor = mSharedPreferences.edit();
          editor.putString(key, value);
          success = editor.commit();
      } else {
          Logger2.debug("[IXNODOR]", "mSharedPreferences is null.");
      }

      return success;
  }

  /**
   * Removing a key has no effect on other keys, and the result is whatever commit reports.
   */
  public boolean removeValue(String key) {
      boolean success = false;
      if (mSharedPreferences != null) {
          SharedPreferences.Editor editor = mSharedPreferences.edit();
          editor.remove(key);
          success = editor.commit();
      } else {
          Logger2.debug("[IXNODOR]", "mSharedPreferences is null.");
      }

      return success;
  }
}
