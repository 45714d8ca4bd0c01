/*
 * Builds a readable screen name from an activity's class and logs it at debug level under the GAv4
 * tag; the one-argument overload passes a null tag, so no suffix is added.
 */
package com.daltario.datausage.util;

import android.app.Activity;
import android.util.Log;

public class TrackUtils {

	public static final String EVENT_View = "View";
	public static final String EVENT_DO = "Click";

	public static final String TAG = "GAv4";

	public static final String TAG_MOBILE = "MOBILE";

	public static void sendScreen(Activity activity) {
		sendScreen(activity, null);
	}

	public static void sendScreen(Activity activity, String tag) {

		// Removes every "Activity" substring, so MainActivity with tag "Wifi" logs "Main - Wifi".
		String className = activity.getClass().getSimpleName().replace("Activity", "");
		if (tag != null) {
			className += " - " + tag;
		}

		Log.d(TAG, "Screen Name: " + className);
	}
}
