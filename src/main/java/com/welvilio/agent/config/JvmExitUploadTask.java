/*
 * A TaskExecutor task that, when called, has the owning agent core's exit uploader run upload with
 * an argument of 3 and logs the start and the returned code. It also carries its own copy of the
 * preference helpers: static typed readers and writers over the editor and preferences held by
 * AgentContext.getInstance(), each skipping the write or returning a default when those are null,
 * with string arrays stored as a set or, below API 11, as a '#'-joined string. call() reads
 * through owner, so it needs an instance built with the package-private constructor.
 */
package com.welvilio.agent.config;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;

import com.welvilio.agent.task.TaskExecutor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class JvmExitUploadTask implements TaskExecutor.Task {

	/**
	 * Set only by the package-private constructor; the public no-argument constructor leaves it
	 * null.
	 */
	private AgentCore.Holder owner;

	/**
	 * Key names match those in ConfigPrefs, so both classes read and write the same stored
	 * entries.
	 */
	private static String configurationKey = "configuration";
	private static String configUrlKey = "configUrl";
	private static String uploadUrlKey = "uploadUrl";
	private static String exitTimeKey = "exitTime";
	private static String tcpingUrlKey = "tcpingUrl";
	private static String configResponseNetKey = "configResponseNet";
	private static String configResponseCrashKey = "configResponseCrash";
	private static String configResponseWebViewKey = "configResponseWebView";
	private static String configResponseAppStartUpKey = "configResponseAppStartUp";
	private static String configResponseAnrKey = "configResponseANR";
	private static String configResponseLagMultipleInteractKey = "configResponseLagMultipleInteract";

	private static String configResponseActivityKey = "configResponseActivity";
	private static String configResponseActionActivityKey = "configResponseActionActivity";
	private static String configResponseSessionKey = "configResponseSession";
	private static String configResponseDefinedCrashKey = "configResponseDefinedCrash";
	private static String urlErrorKey = "urlError";

	public JvmExitUploadTask() { }

	JvmExitUploadTask(AgentCore.Holder owner) {
		this.owner = owner;
	}

	/**
	 * Returns the distinct elements of both arrays, e.g. {a,b} and {b,c} give {a,b,c} in no fixed
	 * order.
	 */
	private static Set<String> union(String[] s1, String[] s2) {
		Set<String> result = new HashSet<String>();

		Collections.addAll(result, s1);
		Collections.addAll(result, s2);

		return result;
	}


	/**
	 * The commit flag picks a blocking disk write (true) or an in-memory update with a background
	 * write through apply (false).
	 */
	public static void putLong(String key, long value ,boolean commit) {
		SharedPreferences.Editor editor = AgentContext.getInstance().editor;
		if (editor != null){
			editor.putLong(key, value);
			if (commit) {
				editor.commit() ;
			} else {
				editor.apply();
			}
		}
	}



	public static void putString(String key, String value) {
		SharedPreferences.Editor editor = AgentContext.getInstance().editor;
		if (editor != null){
			editor.putString(key, value);
			editor.commit();
		}
    }

	public static void putBoolean(String key, boolean bool) {
		SharedPreferences.Editor editor = AgentContext.getInstance().editor;
		if (editor != null){
			editor.putBoolean(key, bool);
			editor.commit();
		}
	}

    @SuppressLint("ObsoleteSdkInt")
    private static void putStringArrayCompat(String key, String[] values) {
        // Below API 11 SharedPreferences has no string sets, so values are joined with '#' into
        // one string instead.
        if (Build.VERSION.SDK_INT >= 11) {
            putStringSet(key, values, false);
        }
        else {
        	putJoinedStringArrayLegacy(key, values, false);
        }
    }

	/**
	 * 以 StringSet 形式存储数据
	 *
	 * @param key 	键
	 * @param values 要存储的数据
	 * @param union 	是否与已存储的数据合并
	 */
	private static void putStringSet(String key, String[] values, boolean union) {
		SharedPreferences.Editor editor = AgentContext.getInstance().editor;

		if (editor == null) {
			return;
		}

		// When merging, the stored set is combined with the new values; if the key has no set yet,
		// getStringArray returns null and the plain replace below runs.
		if(union) {
			String[] oldData = getStringArray(key);
			if(oldData != null) {
				//合并数据
				Set<String> mergeData = new HashSet<>();
				Collections.addAll(mergeData, oldData);
				Collections.addAll(mergeData, values);

				editor.putStringSet(key, mergeData);

				editor.commit();
				return;
			}
		}

		// Replace path: duplicates in values collapse, so {x, x, y} is stored as {x, y}.
		Set<String> dataSets = new HashSet<>();
		for (String value : values) {
			dataSets.add(value);
		}
		editor.putStringSet(key, dataSets);
		editor.commit();
	}

	/**
	 * 返回存储的 StringSet 中的数据
	 *
	 * @param key 	键
	 */
	public static String[] getStringArray(String key) {
		SharedPreferences preferences = AgentContext.getInstance().preferences;

		if (preferences != null) {
			// Returns null for an absent key but an empty array when preferences are missing, so
			// callers must handle both.
			Set<String> dataSets = preferences.getStringSet(key, null);
			if (dataSets == null) {
				return null ;
			}
			String[] result = new String[dataSets.size()];
			Iterator<String> iterator = dataSets.iterator();
			// Iterating exactly size() times keeps the iterator in step with the array; a null
			// element leaves that slot null.
			for(int i = 0; i < dataSets.size(); i++) {
				String aData = iterator.next() ;
				if (aData != null) {
					result[i] = aData;
				}
			}
			return result ;
		}
		return new String[0];
	}

	/**
	 * Only marks all keys for removal on the shared editor; the clear lands when a later commit or
	 * apply on the same editor runs.
	 */
	private static void clearAll() {
		SharedPreferences.Editor editor = AgentContext.getInstance().editor;

		if (editor == null) {
			return;
		}

		editor.clear();
	}

	private static void putStringArray(String key, String[] values) {
		putStringSet(key, values, false);
	}

	private static void putJoinedStringArray(String key, String[] values) {
		putJoinedStringArrayLegacy(key, values, false);
	}

	@SuppressLint("ObsoleteSdkInt")
	private static void putStringArrayVersioned(String key, String[] values, boolean mergeExisting) {
		if (Build.VERSION.SDK_INT >= 11) {
			putStringSet(key, values, mergeExisting);
		}
		else {
			putJoinedStringArrayLegacy(key, values, mergeExisting);
		}
	}

	/**
	 * Joins values with '#', e.g. {a,b,c} becomes 'a#b#c'; a value containing '#' would be read
	 * back by getSplitString as several elements.
	 */
	private static void putJoinedStringArrayLegacy(String key, String[] values, boolean mergeExisting) {
        String result = "";
		JvmExitUploadTask.getSplitString(key);
		for (String value : values) {
		    if (mergeExisting) {
                if(!"".equals(result)) {
                    result += "#" + value;
                }
                else {
                    result = value;
                }
            }
            else {
                //直接替换
                if(!"".equals(result)) {
                    result += "#" + value;
                }
                else {
                    result = value;
                }
            }
		}

		// Nothing is written for an empty values array, so the old stored string is kept.
		if (!"".equals(result)){
			SharedPreferences.Editor editor = AgentContext.getInstance().editor;
			if(editor != null) {
				editor.putString(key, result);
				editor.commit();
			}
		}
    }

    public static long getLong(String key) {
		SharedPreferences preferences = AgentContext.getInstance().preferences;
		if (preferences != null) {
			// Absent keys and missing preferences both read as 0.
			return preferences.getLong(key, 0);
		}
		return 0;
    }

	public static boolean getBoolean(String key, boolean defValue) {
		SharedPreferences preferences = AgentContext.getInstance().preferences;
		if (preferences != null) {
			return preferences.getBoolean(key, defValue);
		}
		return defValue;
	}

	private static boolean getBooleanOrFalse(String key) {
		SharedPreferences preferences = AgentContext.getInstance().preferences;
		if (preferences != null) {
			return preferences.getBoolean(key, false);
		}
		return false;
	}

    public static String getString(String key) {
		SharedPreferences preferences = AgentContext.getInstance().preferences;
		if (preferences != null) {
			// Absent keys and missing preferences both read as an empty string.
			return preferences.getString(key, "");
		}
		return "";
    }


	public static String[] getSplitString(String key) {
		String result = getString(key) ;

		// A string without '#' comes back as a single element, so an absent key gives {""}; 'a#b'
		// gives {a,b}, and trailing empty parts are dropped by split, so 'a#b#' gives {a,b}.
		if (result.contains("#")) {
			return result.split("#");
		}
		return new String[]{result};
	}

	/**
	 * Removes one key and commits at once, so the removal is on disk before returning.
	 */
	private static void remove(String key) {
		SharedPreferences.Editor editor = AgentContext.getInstance().editor;
		if (editor != null){
			editor.remove(key);
			editor.commit();
		}
	}

	@Override
	public Object call() {
		// The logger may be null, so each log line is guarded; the upload runs either way.
		if (owner.agentCore.logger != null) {
            owner.agentCore.logger.info("JVM exit upload start:");
        }

		// upload returns an int code that is only logged; call() returns null, so the executor
		// gets no result from this task.
		int result = owner.agentCore.exitUploader.upload(3);

		if (owner.agentCore.logger != null) {
			owner.agentCore.logger.info("JVM exit upload result: " + result);
		}

		return null;
	}

}
