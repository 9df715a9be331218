/*
 * Wraps the agent's shared preference store, reached through AgentContext.getInstance(), with
 * static typed readers and writers. Each method looks up the editor or preferences object on every
 * call; when that is null it writes nothing or returns a default, so calls made before the context
 * holds them are dropped. String arrays are stored either as a string set or, below API 11, as one
 * string joined with '#', which getSplitString reads back. String, boolean, set and removal writes
 * commit synchronously, while putLong lets the caller choose an asynchronous apply.
 */
package com.welvilio.agent.config;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class ConfigPrefs {

	/**
	 * Preference key names, package-private so other classes in this package use the same keys.
	 */
	static String configurationKey = "configuration";
	static String configUrlKey = "configUrl";
	static String uploadUrlKey = "uploadUrl";
	static String exitTimeKey = "exitTime";
	static String tcpingUrlKey = "tcpingUrl";
	static String configResponseNetKey = "configResponseNet";
	static String configResponseCrashKey = "configResponseCrash";
	static String configResponseWebViewKey = "configResponseWebView";
	static String configResponseAppStartUpKey = "configResponseAppStartUp";
	static String configResponseAnrKey = "configResponseANR";
	static String configResponseLagMultipleInteractKey = "configResponseLagMultipleInteract";

	static String configResponseActivityKey = "configResponseActivity";
	static String configResponseActionActivityKey = "configResponseActionActivity";
	static String configResponseSessionKey = "configResponseSession";
	static String configResponseDefinedCrashKey = "configResponseDefinedCrash";
	static String urlErrorKey = "urlError";

	/**
	 * Collects both arrays into one HashSet, so duplicates within or across them collapse; e.g.
	 * {a,b} and {b,c} give {a,b,c} in no fixed order.
	 */
	private static Set<String> union(String[] s1, String[] s2) {
		Set<String> result = new HashSet<String>();

		Collections.addAll(result, s1);
		Collections.addAll(result, s2);

		return result;
	}


	/**
	 * With commit true the write reaches disk before returning and blocks the caller; with false,
	 * apply updates memory at once and writes in the background.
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
        // SharedPreferences supports string sets only from API 11, so older platforms fall back to
        // the '#'-joined string under the same key.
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

		// Merging reads the stored set back first; if the key holds no set yet (null), control
		// falls through to a plain replace.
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

		// Replace path: the stored set keeps only distinct values, e.g. {x, x, y} is stored as {x,
		// y}.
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
			// The null default lets an absent key return null, unlike missing preferences, which
			// return an empty array.
			Set<String> dataSets = preferences.getStringSet(key, null);
			if (dataSets == null) {
				return null ;
			}
			String[] result = new String[dataSets.size()];
			Iterator<String> iterator = dataSets.iterator();
			// The loop runs exactly size() times, so the iterator advances once per slot; a null
			// element leaves its slot null.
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
	 * Queues removal of every key on the shared editor; nothing here commits or applies it, so it
	 * takes effect only when a later commit or apply on that editor runs.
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
	 * Builds 'a#b#c' from values in order. Values must not contain '#', or getSplitString returns
	 * them as extra elements.
	 */
	private static void putJoinedStringArrayLegacy(String key, String[] values, boolean mergeExisting) {
        String result = "";
		ConfigPrefs.getSplitString(key);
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

		// An empty array yields an empty result, so nothing is written and any stored value stays.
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
			// An absent key reads as 0, so a stored 0 cannot be told apart from no value.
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
			// An absent key reads as an empty string, the same as missing preferences.
			return preferences.getString(key, "");
		}
		return "";
    }


	public static String[] getSplitString(String key) {
		String result = getString(key) ;

		// Without '#' the whole string is one element, so an absent key gives {""} rather than an
		// empty array; 'a#b' gives {a,b}, and split drops trailing empty strings, so 'a#b#' also
		// gives {a,b}.
		if (result.contains("#")) {
			return result.split("#");
		}
		return new String[]{result};
	}

	/**
	 * The removal is committed synchronously, unlike clearAll.
	 */
	private static void remove(String key) {
		SharedPreferences.Editor editor = AgentContext.getInstance().editor;
		if (editor != null){
			editor.remove(key);
			editor.commit();
		}
	}


}
