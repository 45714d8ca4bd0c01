/*
 * Keeps one app's usage record for a single day: identity and version, install/update/uninstall
 * flags, session counts and time statistics in milliseconds, per-network byte counters, and a list
 * of session start/end pairs. A record is written and read back in two forms: a tab-separated line
 * (toCSV and the CSV constructor) and a JSON object (toJSONObject and the JSON constructor). Only
 * the JSON form carries the session pairs. Session pairs are built by calling
 * addSessionStartTimestamp and then addSessionEndTimestamp. deepCopy and the serializing methods
 * synchronize on the instance.
 */
package com.daltario.datausage.analytics;

import com.google.gson.Gson;
import com.daltario.datausage.error.G3WatchdogException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable per-app, per-day record whose counters are public fields that callers set directly;
 * Cloneable is implemented so deepCopy can start from Object.clone.
 */
public class AppDayData implements Cloneable {
    /**
     * Field separator for the line form; a tab inside a text field is written as the two
     * characters backslash and t.
     */
    public static final char CSV_SEPAR = '\t';    // TAB
    public static final String EOL = "\n";

    /**
     * Log tag given to G3WatchdogException on serialize and copy failures, while the two parsing
     * constructors pass NO_LOG instead.
     */
    private static final String TAG = "3gw.AppDayData";

    /**
     * JSON keys shared by toJSONObject and the JSON constructor, so changing one changes the
     * format and the constructor no longer finds values written under the old key.
     */
    private static final String K_APP_UID = "appUid";
    private static final String K_PACKAGE_NAME = "packageName";
    private static final String K_APP_NAME = "appName";
    private static final String K_VERSION_NAME = "versionName";
    private static final String K_VERSION_CODE = "versionCode";
    private static final String K_INSTALLED_TODAY = "installedToday";
    private static final String K_UPDATED_TODAY = "updatedToday";
    private static final String K_UNINSTALLED_TODAY = "uninstalledToday";
    private static final String K_SESSION_CNT = "sessionCnt";
    private static final String K_TIME_SPENT_MS = "timeSpentMs";
    private static final String K_TIME_SPENT_IN_CURRENT_SESSION_MS = "timeSpentInCurrentSessionMs";
    private static final String K_MIN_TIME_SPENT_IN_A_SESSION_MS = "minTimeSpentInASessionMs";
    private static final String K_MAX_TIME_SPENT_IN_A_SESSION_MS = "maxTimeSpentInASessionMs";
    private static final String K_AVG_TIME_SPENT_IN_A_SESSION_MS = "avgTimeSpentInASessionMs";
    private static final String K_STD_DEVIATION_TIME_SPENT_IN_A_SESSION_MS = "stdDeviationTimeSpentInASessionMs";
    private static final String K_SESSION_TIMESTAMPS = "sessionTimespans";
    private static final String K_MOBILE_RX_BYTES = "mobile4gRxBytes";
    private static final String K_MOBILE_TX_BYTES = "mobile4gTxBytes";
    private static final String K_ROAMING_RX_BYTES = "roamingRxBytes";
    private static final String K_ROAMING_TX_BYTES = "roamingTxBytes";
    private static final String K_WIFI_RX_BYTES = "wifiRxBytes";
    private static final String K_WIFI_TX_BYTES = "wifiTxBytes";

    /**
     * Bit masks that pack the three day flags into one CSV integer; for example installed plus
     * uninstalled gives 1 | 4 = 5.
     */
    private static final int MASK_INSTALLED_TODAY = 0b0000_0001;
    private static final int MASK_UPDATED_TODAY = 0b0000_0010;
    private static final int MASK_UNINSTALLED_TODAY = 0b0000_0100;

    public static final String CSV_SEPAR_STR = String.valueOf(CSV_SEPAR);
    public static final String CSV_ESCAPED_SEPAR_STR = "\\t";
    /**
     * Matches a tab not directly preceded by a backslash, so splitCsvString splits only on real
     * separators and keeps escaped ones inside their field.
     */
    private static final Pattern RE_CSV_NON_ESCAPED_SEPAR_STR =
            Pattern.compile("(?<!\\\\)" + CSV_SEPAR);

    public int appUid;
    public String packageName;
    public String appName;
    public String versionName;
    public int versionCode;
    public boolean installedToday;
    public boolean updatedToday;
    public boolean uninstalledToday;
    public int sessionCnt;
    public long timeSpentMs;
    public long timeSpentInCurrentSessionMs;
    public long minTimeSpentInASessionMs;
    public long maxTimeSpentInASessionMs;
    public long avgTimeSpentInASessionMs;
    public long stdDeviationTimeSpentInASessionMs;
    public long mobileRxBytes;
    public long mobileTxBytes;
    public long roamingRxBytes;
    public long roamingTxBytes;
    public long wifiRxBytes;
    public long wifiTxBytes;

    // [ [time start session 1, time finish session 1], [...] ]
    private SessionTimestampArray sessionTimespans = new SessionTimestampArray();
    /**
     * Start time waiting for its matching end; -1 means no start has been recorded.
     */
    private long lastSessionStartTimestamp = -1L;

    /**
     * Builds an empty record for a new app-day: a null versionName becomes "" and others are
     * trimmed, every counter starts at 0 and the session list starts empty.
     */
    public AppDayData(int appUid, String packageName, String appName, String versionName, int versionCode) {

        this.appUid = appUid;
        this.packageName = packageName;
        this.appName = appName;
        this.versionName = (versionName != null ? versionName.trim() : "");
        this.versionCode = versionCode;
        uninstalledToday = false;
        updatedToday = false;
        installedToday = false;
        sessionCnt = 0;
        stdDeviationTimeSpentInASessionMs = 0;
        avgTimeSpentInASessionMs = 0;
        minTimeSpentInASessionMs = 0;
        maxTimeSpentInASessionMs = 0;
        timeSpentInCurrentSessionMs = 0;
        timeSpentMs = 0;
        wifiTxBytes = 0;
        wifiRxBytes = 0;
        roamingRxBytes = 0;
        roamingTxBytes = 0;
        mobileTxBytes = 0;
        mobileRxBytes = 0;
    }

    /**
     * Parses one line in the field order written by toCSV(false): uid, package, app name, version
     * name, version code, packed flags, session count, six time values in ms, then six byte
     * counters. The line holds no session pairs, so sessionTimespans keeps its empty initial
     * value.
     */
    public AppDayData(String csv) {

        // Strips one trailing newline as appended by toCSV; left in place it would make the last
        // byte counter fail to parse as a number.
        if (csv.endsWith(EOL)) {
            csv = csv.substring(0, csv.length() - EOL.length());
        }
        String[] fields = splitCsvString(csv);
        try {
            int i = 0;
            appUid = Integer.valueOf(fields[i++]);
            packageName = unescapeCsvSepar(fields[i++]);
            appName = unescapeCsvSepar(fields[i++]);
            versionName = unescapeCsvSepar(fields[i++]);
            versionCode = Integer.valueOf(fields[i++]);
            // Flags arrive packed in one integer; for example 3 gives installed and updated true,
            // uninstalled false.
            int appDayFlags = Integer.valueOf(fields[i++]);
            installedToday = ((appDayFlags & MASK_INSTALLED_TODAY) != 0);
            updatedToday = ((appDayFlags & MASK_UPDATED_TODAY) != 0);
            uninstalledToday = ((appDayFlags & MASK_UNINSTALLED_TODAY) != 0);
            sessionCnt = Integer.valueOf(fields[i++]);
            timeSpentMs = Long.valueOf(fields[i++]);
            timeSpentInCurrentSessionMs = Long.valueOf(fields[i++]);
            minTimeSpentInASessionMs = Long.valueOf(fields[i++]);
            maxTimeSpentInASessionMs = Long.valueOf(fields[i++]);
            avgTimeSpentInASessionMs = Long.valueOf(fields[i++]);
            stdDeviationTimeSpentInASessionMs = Long.valueOf(fields[i++]);
            mobileRxBytes = Long.valueOf(fields[i++]);
            mobileTxBytes = Long.valueOf(fields[i++]);
            roamingRxBytes = Long.valueOf(fields[i++]);
            roamingTxBytes = Long.valueOf(fields[i++]);
            wifiRxBytes = Long.valueOf(fields[i++]);
            wifiTxBytes = Long.valueOf(fields[i++]);
        } catch (Exception e) {
            // Any parse failure, including an index out of bounds on a line with too few fields or
            // a non-numeric value, is rethrown as G3WatchdogException.
            throw new G3WatchdogException(e, G3WatchdogException.NO_LOG, "Can't deserialize AppDayData CSV string");
        }
    }

    /**
     * Reads the object written by toJSONObject. The identity keys and the three flags are
     * required, and a missing one throws. Counters use optInt/optLong with 0 as default, which
     * matches toJSONObject leaving zero values out.
     */
    public AppDayData(JSONObject jObj) {
        try {
            appUid = jObj.getInt(K_APP_UID);
            packageName = jObj.getString(K_PACKAGE_NAME);
            appName = jObj.getString(K_APP_NAME);
            versionName = jObj.getString(K_VERSION_NAME);
            versionCode = jObj.getInt(K_VERSION_CODE);
            installedToday = jObj.getBoolean(K_INSTALLED_TODAY);
            updatedToday = jObj.getBoolean(K_UPDATED_TODAY);
            uninstalledToday = jObj.getBoolean(K_UNINSTALLED_TODAY);
            sessionCnt = jObj.optInt(K_SESSION_CNT, 0);
            timeSpentMs = jObj.optLong(K_TIME_SPENT_MS, 0);
            timeSpentInCurrentSessionMs = jObj.optLong(K_TIME_SPENT_IN_CURRENT_SESSION_MS, 0);
            minTimeSpentInASessionMs = jObj.optLong(K_MIN_TIME_SPENT_IN_A_SESSION_MS, 0);
            maxTimeSpentInASessionMs = jObj.optLong(K_MAX_TIME_SPENT_IN_A_SESSION_MS, 0);
            avgTimeSpentInASessionMs = jObj.optLong(K_AVG_TIME_SPENT_IN_A_SESSION_MS, 0);
            stdDeviationTimeSpentInASessionMs = jObj.optLong(K_STD_DEVIATION_TIME_SPENT_IN_A_SESSION_MS, 0);
            // The timespans are stored as a nested JSON string, not an array. When the key is
            // absent, the empty default makes Gson return null, which the next check replaces with
            // an empty list.
            String s = jObj.optString(K_SESSION_TIMESTAMPS, "");
            sessionTimespans = SessionTimestampArray.fromJSONString(s);
            if (sessionTimespans == null)
                sessionTimespans = new SessionTimestampArray();
            mobileRxBytes = jObj.optLong(K_MOBILE_RX_BYTES, 0);
            mobileTxBytes = jObj.optLong(K_MOBILE_TX_BYTES, 0);
            roamingRxBytes = jObj.optLong(K_ROAMING_RX_BYTES, 0);
            roamingTxBytes = jObj.optLong(K_ROAMING_TX_BYTES, 0);
            wifiRxBytes = jObj.optLong(K_WIFI_RX_BYTES, 0);
            wifiTxBytes = jObj.optLong(K_WIFI_TX_BYTES, 0);
        } catch (JSONException e) {
            throw new G3WatchdogException(e, G3WatchdogException.NO_LOG, "Can't deserialize AppDayData JSON object");
        }
    }

    /**
     * Object.clone copies every field, so the copy would share the same SessionTimestampArray; the
     * list is rebuilt through a Gson round trip so sessions added to the copy do not appear in
     * this record.
     */
    public synchronized AppDayData deepCopy() {
        try {
            AppDayData cloned = (AppDayData) this.clone();
            cloned.sessionTimespans = SessionTimestampArray.fromJSONString(sessionTimespans.toJSONString());
            return cloned;
        } catch (CloneNotSupportedException e) {
            throw new G3WatchdogException(e, TAG, "Can't deepCopy app day data");
        }
    }

    public synchronized String toJSON(boolean export, boolean prettyPrint) {
        JSONObject jObj = toJSONObject(export);
        try {
            // Pretty printing indents each nested level by two spaces.
            return prettyPrint
                    ? jObj.toString(2)
                    : jObj.toString();
        } catch (JSONException e) {
            throw new G3WatchdogException(e, TAG, "Can't serialize app day data via JSON");
        }
    }

    /**
     * Builds the JSON form. Identity keys and flags are always written, and every other counter
     * only when non-zero. With export true, time values are written in whole seconds and the
     * current-session time is left out.
     */
    public synchronized JSONObject toJSONObject(boolean export) {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put(K_APP_UID, appUid);
            jObj.put(K_PACKAGE_NAME, packageName);
            jObj.put(K_APP_NAME, appName);
            jObj.put(K_VERSION_NAME, versionName);
            jObj.put(K_VERSION_CODE, versionCode);
            jObj.put(K_INSTALLED_TODAY, installedToday);
            jObj.put(K_UPDATED_TODAY, updatedToday);
            jObj.put(K_UNINSTALLED_TODAY, uninstalledToday);
            if (sessionCnt != 0)
                jObj.put(K_SESSION_CNT, sessionCnt);
            // Export converts ms to rounded seconds: 1499 ms gives 1.499 and rounds to 1, and 1500
            // ms rounds to 2. A value of 400 ms is still written, as 0, because the non-zero test
            // uses the millisecond value.
            if (timeSpentMs != 0)
                jObj.put(K_TIME_SPENT_MS,
                        (!export
                                ? timeSpentMs
                                : Math.round(timeSpentMs / 1000F)));
            // Current-session time appears only in the non-export form.
            if (!export && timeSpentInCurrentSessionMs != 0)
                jObj.put(K_TIME_SPENT_IN_CURRENT_SESSION_MS, timeSpentInCurrentSessionMs);
            if (minTimeSpentInASessionMs != 0)
                jObj.put(K_MIN_TIME_SPENT_IN_A_SESSION_MS,
                        (!export
                                ? minTimeSpentInASessionMs
                                : Math.round(minTimeSpentInASessionMs / 1000F)));
            if (maxTimeSpentInASessionMs != 0)
                jObj.put(K_MAX_TIME_SPENT_IN_A_SESSION_MS,
                        (!export
                                ? maxTimeSpentInASessionMs
                                : Math.round(maxTimeSpentInASessionMs / 1000F)));
            if (avgTimeSpentInASessionMs != 0)
                jObj.put(K_AVG_TIME_SPENT_IN_A_SESSION_MS,
                        (!export
                                ? avgTimeSpentInASessionMs
                                : Math.round(avgTimeSpentInASessionMs / 1000F)));
            if (stdDeviationTimeSpentInASessionMs != 0)
                jObj.put(K_STD_DEVIATION_TIME_SPENT_IN_A_SESSION_MS,
                        (!export
                                ? stdDeviationTimeSpentInASessionMs
                                : Math.round(stdDeviationTimeSpentInASessionMs / 1000F)));
            // The Gson text of the list, for example {"timespans":[[100,200]]}, is stored as one
            // string value under this key.
            if (sessionTimespans.size() > 0)
                jObj.put(K_SESSION_TIMESTAMPS, sessionTimespans.toJSONString());
            if (mobileRxBytes != 0)
                jObj.put(K_MOBILE_RX_BYTES, mobileRxBytes);
            if (mobileTxBytes != 0)
                jObj.put(K_MOBILE_TX_BYTES, mobileTxBytes);
            if (roamingRxBytes != 0)
                jObj.put(K_ROAMING_RX_BYTES, roamingRxBytes);
            if (roamingTxBytes != 0)
                jObj.put(K_ROAMING_TX_BYTES, roamingTxBytes);
            if (wifiRxBytes != 0)
                jObj.put(K_WIFI_RX_BYTES, wifiRxBytes);
            if (wifiTxBytes != 0)
                jObj.put(K_WIFI_TX_BYTES, wifiTxBytes);
        } catch (JSONException e) {
            throw new G3WatchdogException(e, TAG, "Can't serialize app day data via JSON");
        }
        return jObj;
    }

    /**
     * Produces one newline-terminated line. With export false, the 19 fields match what the CSV
     * constructor reads. With export true, the times are rounded seconds and the current-session
     * time is dropped, leaving 18 fields. Session pairs are not written in either mode.
     */
    public synchronized String toCSV(boolean export) {
        StringBuilder buf = new StringBuilder();
        buf.append(appUid).append(CSV_SEPAR)
                .append(escapeCsvSepar(packageName)).append(CSV_SEPAR)
                .append(escapeCsvSepar(appName)).append(CSV_SEPAR)
                .append(escapeCsvSepar(versionName)).append(CSV_SEPAR)
                .append(versionCode).append(CSV_SEPAR)
                .append(getBitOredInstallFlags()).append(CSV_SEPAR)
                .append(sessionCnt).append(CSV_SEPAR);
        if (!export) {
            buf.append(timeSpentMs).append(CSV_SEPAR)
                    .append(timeSpentInCurrentSessionMs).append(CSV_SEPAR)
                    .append(minTimeSpentInASessionMs).append(CSV_SEPAR)
                    .append(maxTimeSpentInASessionMs).append(CSV_SEPAR)
                    .append(avgTimeSpentInASessionMs).append(CSV_SEPAR)
                    .append(stdDeviationTimeSpentInASessionMs).append(CSV_SEPAR);
        } else {
            // Same ms-to-seconds rounding as the JSON export; for example 2600 ms becomes 3.
            buf.append(Math.round(timeSpentMs / 1000F)).append(CSV_SEPAR)
                    .append(Math.round(minTimeSpentInASessionMs / 1000F)).append(CSV_SEPAR)
                    .append(Math.round(maxTimeSpentInASessionMs / 1000F)).append(CSV_SEPAR)
                    .append(Math.round(avgTimeSpentInASessionMs / 1000F)).append(CSV_SEPAR)
                    .append(Math.round(stdDeviationTimeSpentInASessionMs / 1000F)).append(CSV_SEPAR);
        }
        buf.append(mobileRxBytes).append(CSV_SEPAR)
                .append(mobileTxBytes).append(CSV_SEPAR)
                .append(roamingRxBytes).append(CSV_SEPAR)
                .append(roamingTxBytes).append(CSV_SEPAR)
                .append(wifiRxBytes).append(CSV_SEPAR)
                .append(wifiTxBytes).append(EOL);
        return buf.toString();
    }

    /**
     * ORs in the mask of each true flag; with no flag set the result is 0.
     */
    private int getBitOredInstallFlags() {
        int installFlags = 0;
        if (installedToday) {
            installFlags |= MASK_INSTALLED_TODAY;
        }
        if (updatedToday) {
            installFlags |= MASK_UPDATED_TODAY;
        }
        if (uninstalledToday) {
            installFlags |= MASK_UNINSTALLED_TODAY;
        }
        return installFlags;
    }

    /**
     * Replaces each tab with backslash-t and each newline with a space, so newlines do not survive
     * a round trip and come back as spaces.
     */
    public static String escapeCsvSepar(String s) {
        return s.replace(CSV_SEPAR_STR, CSV_ESCAPED_SEPAR_STR).replace("\n", " ");
    }

    /**
     * Reverses only the tab escaping; spaces that replaced newlines stay spaces.
     */
    public static String unescapeCsvSepar(String s) {
        return s.replace(CSV_ESCAPED_SEPAR_STR, CSV_SEPAR_STR);
    }

    /**
     * Pattern.split drops trailing empty strings, so an empty last field yields a shorter array.
     */
    public static String[] splitCsvString(String csv) {
        return RE_CSV_NON_ESCAPED_SEPAR_STR.split(csv);
    }

    /**
     * Negative timestamps are ignored; a new start overwrites any earlier one that never got an
     * end.
     */
    public void addSessionStartTimestamp(long timestamp) {
        if (timestamp >= 0)
            this.lastSessionStartTimestamp = timestamp;
    }

    /**
     * Ends at 1 or below are ignored. With no recorded start, the span is one unit long: an end of
     * 5000 gives [4999, 5000]. The start is not cleared afterwards, so start 100, end 200, end 300
     * records [100, 200] and [100, 300].
     */
    public void addSessionEndTimestamp(long timestamp) {
        if (timestamp > 1) {
            if (lastSessionStartTimestamp < 0)
                lastSessionStartTimestamp = timestamp - 1;
            sessionTimespans.addTimespan(lastSessionStartTimestamp, timestamp);
        }
    }

    /**
     * List of [start, end] pairs serialized with Gson. The private list is what appears in the
     * JSON, while the static Gson instance is shared and not serialized.
     */
    public static class SessionTimestampArray {
        private final List<long[]> timespans = new ArrayList<>();
        private static Gson gson = new Gson();

        /**
         * Returns null for an empty string; malformed text makes Gson throw its own unchecked
         * exception rather than JSONException.
         */
        public static SessionTimestampArray fromJSONString(String s) {
            return gson.fromJson(s, SessionTimestampArray.class);
        }

        public int size() {
            return timespans.size();
        }

        /**
         * Pairs are appended in call order, with no check that start precedes end.
         */
        public void addTimespan(long startTimestamp, long endTimestamp) {
            long[] timespan = new long[2];
            timespan[0] = startTimestamp;
            timespan[1] = endTimestamp;
            this.timespans.add(timespan);
        }

        public String toJSONString() {
            return gson.toJson(this);
        }
    }
}
