/*
 * Wraps one private SharedPreferences file as a typed key-value store for technical params. Every
 * load and store goes through getTechnicalStorage, which opens the file on first use and caches it
 * in a static field shared by all callers. Each store method writes one key, commits, and then
 * logs at debug level if enabled.
 */
package com.daltario.datausage.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class TechParamsHelper {

	private static final String TAG = "3gw.TechParamsHelper";

	// Name of the shared preferences file holding technical params.
	public static final String TECH_PARAMS_STORE_ID = "TECH_PARAMS";
	
	/**
	 * Set on the first call and never reset, so later calls reuse it whatever Context they pass.
	 */
	private static SharedPreferences storage = null;
	
	public static SharedPreferences getTechnicalStorage(Context context) {

		if (storage == null)
			storage = context.getSharedPreferences(TECH_PARAMS_STORE_ID, Context.MODE_PRIVATE);
		return storage;
	}

	public static boolean hasParam(Context context, String id) {

		return getTechnicalStorage(context).contains(id);
	}

	public static String loadStringParam(Context context, String id, String defaultValue) {

		return getTechnicalStorage(context).getString(id, defaultValue);
	}

	public static String loadStringParam(Context context, String id) {
		// Returns null when the key is absent, so callers can tell a missing key from a stored
		// value.
		return loadStringParam(context, id, null);
	}
	
	public static int getIntParam(Context context, String id, int defaultValue) {

		return getTechnicalStorage(context).getInt(id, defaultValue);
	}

	public static long getLongParam(Context context, String id, long defaultValue) {

		return getTechnicalStorage(context).getLong(id, defaultValue);
	}

	public static boolean getBooleanParam(Context context, String id, boolean defaultValue) {

		return getTechnicalStorage(context).getBoolean(id, defaultValue);
	}

	public static void storeStringParam(Context context, String id, String value) {

		SharedPreferences.Editor editor = getTechnicalStorage(context).edit();
		editor.putString(id, value);
		// commit() writes to disk before returning, unlike apply(), so a load made right after
		// this call sees the new value.
		editor.commit();
		
		// The message is built only when debug logging is enabled for this tag, which skips the
		// formatting cost otherwise.
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, String.format("Saved param (%s => %s) to storage", id, value));
	}

	public static void storeIntParam(Context context, String id, int value) {
		
		SharedPreferences.Editor editor = getTechnicalStorage(context).edit();
		editor.putInt(id, value);
		editor.commit();
		
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, String.format("Saved param (%s => %d) to storage", id, value));
	}

	public static void storeLongParam(Context context, String id, long value) {

		SharedPreferences.Editor editor = getTechnicalStorage(context).edit();
		editor.putLong(id, value);
		editor.commit();
		
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, String.format("Saved param (%s => %d) to storage", id, value));
	}

	public static void storeBooleanParam(Context context, String id, boolean value) {

		SharedPreferences.Editor editor = getTechnicalStorage(context).edit();
		editor.putBoolean(id, value);
		editor.commit();
		
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, String.format("Saved param (%s => %s) to storage", id, value));
	}

	/**
	 * After removal, hasParam returns false and each load method returns its default value.
	 */
	public static void deleteParam(Context context, String id) {

		SharedPreferences.Editor editor = getTechnicalStorage(context).edit();
		editor.remove(id);
		editor.commit();
	}
}
