/*
 * Sends an error report for a named place to a log server, at most once per place in each INTERVAL
 * window. Each report is a text block with the time, app version, device model, Android release,
 * package name, the install id when one is stored, the place, and the exception's toString. It is
 * posted through HttpUtil to the URL from ParamsMgr, or to BuildConfig.LOG_SERVER_URL when that
 * parameter is unset or empty. Any exception while building or sending is caught and only logged,
 * so callers never see a failure.
 */
package com.daltario.datausage.util;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.daltario.datausage.BuildConfig;
import com.daltario.datausage.ParamsMgr;
import com.daltario.datausage.net.HttpUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LogUtils {
    public static String TAG = "AA.LogUtils";

    private static long INTERVAL = 3 * Util.MS_PER_HOUR;
    /**
     * Maps each place to the time before which it is not reported again; entries are never
     * removed.
     */
    private static Map<String, Long> placeMap = new HashMap<String, Long>();

    public static void error(@NonNull Context context, @NonNull String place) {
        error(context, place, null);
    }

    public static void error(@NonNull Context context, @NonNull String place, Exception ex) {
        try {
            long now = System.currentTimeMillis();
            // placeMap holds, per place, the time until which further reports are skipped
            if (placeMap.containsKey(place) && placeMap.get(place) > now) {
                if (Log.isLoggable(TAG, Log.INFO)) {
                    Log.i(TAG, "skip logging: " + place);
                }

                return;
            } else {
                // Example: a report at time T stores T + INTERVAL; a later call for that place
                // before then returns early, and one at or after it sends again. The window starts
                // before the post, so a failed post still blocks the place until it ends.
                placeMap.put(place, INTERVAL + now);
            }

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("==========================\n");
            stringBuilder.append(String.format("Time: %s\n", SimpleDateFormat.getDateTimeInstance().format(new Date())));
            stringBuilder.append(String.format("SDK Version: %s\n", Util.getVersionName(context)));
            stringBuilder.append(String.format("Phone Model: %s\n", Build.MODEL));
            stringBuilder.append(String.format("Android Model: %s\n", Build.VERSION.RELEASE));
            stringBuilder.append(String.format("HOST: %s\n", context.getApplicationContext().getPackageName()));
            // Read from the SETTINGS preferences; the line is left out when no installId is
            // stored.
            String installId = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getString("installId", null);
            if (installId != null) {
                stringBuilder.append(String.format("InstallId: %s\n", installId));
            }
            stringBuilder.append(String.format("Place: %s\n", place));
            if (ex != null) {
                stringBuilder.append("-------------------\n");
                stringBuilder.append(ex.toString());
                stringBuilder.append("\n");
            }
            // The log server URL is a parameter, else the one of the build
            String url = ParamsMgr.createOrGetInstance(context).getParam(ParamsMgr.PARAM_LOG_SERVER_URL);
            if (url == null || url.length() == 0)
                url = BuildConfig.LOG_SERVER_URL;
            HttpUtil.post(url, stringBuilder.toString(), HttpUtil.DataFormat.CSV, true, null);
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "log send: " + place);
            }
        } catch (Exception e) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "upload log failed: " + place, e);
            }
        }
    }

}
