/*
 * Reads how many bytes were received and sent on a network type, either as a device-wide pair or
 * split by app uid, through the platform NetworkStatsManager. The aggregate query methods first
 * build a subscriber id list with getSubscriberIds, then run the matching per-subscriber query for
 * each id and sum the rx/tx pairs. Each per-subscriber query throws unless the platform level and
 * the usage stats permission check both pass, and returns null when the system call itself fails.
 * Two persisted boolean flags record whether stats have been seen for a network type and whether
 * the user opted out of permission prompts. Both are keyed by device model and SDK level. The test
 * methods only log query results and call timings.
 */
package com.daltario.datausage.net;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.daltario.datausage.Constants;
import com.daltario.datausage.analytics.AndroidUsageStatsAdapter;
import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.simcard.SimCardHelper;
import com.daltario.datausage.util.TechParamsHelper;
import com.daltario.datausage.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Adapter on top of the Android 6.0+ NetworkStatsManager API (android.app.usage.NetworkStatsManager).
 *
 * The query methods require the PACKAGE_USAGE_STATS permission to be granted.
 */
@TargetApi(Build.VERSION_CODES.M)
public class AndroidNetworkStatsAdapter {
    /**
     * Bucket uid values marking traffic of removed apps and of tethering; the platform reports
     * these as ordinary uids, so they can show up as keys in the maps returned by getUsageByApp.
     */
    public static final int NETWORKSTATS_UID_REMOVED = NetworkStats.Bucket.UID_REMOVED;
    public static final int NETWORKSTATS_UID_TETHERING = NetworkStats.Bucket.UID_TETHERING;

    private static final String TAG = "3gw.NetworkStatsAdapter";

    private Context context;
    private NetworkStatsManager networkStatsManager;
    private TelephonyManager telephonyManager;

    private static final String K_NETWORK_STATS_DONT_SHOW_PERM_REQUEST = "networkStatsDontShowPermRequest";
    /**
     * Static, so the dont-show key is built once per process on first use by
     * getStorageKeyForNetworkStatsDontShowPermRequest and then shared by all instances.
     */
    private static String networkStatsDontShowPermRequestCache = null;

    public AndroidNetworkStatsAdapter(Context context) {
        // The check runs before any service lookup because NETWORK_STATS_SERVICE and
        // NetworkStatsManager only exist from API 23.
        if(!canPotentiallyBeUsedOnThisDevice()) {
            throw new G3WatchdogException(TAG, "class AndroidUsageStatsAdapter requires Android 6 Marshmallows or newer");
        }

        this.context = context;
        // Both system services are looked up once and reused by every query. The context is kept
        // so that checkMethodCanCurrentlyBeCalled can re-check the permission on each call.
        networkStatsManager = (NetworkStatsManager)context.getSystemService(Context.NETWORK_STATS_SERVICE);
        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    // ----------------------------------------------------------------------------------------------------
    // --- Main methods ---------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------

    /**
     * Tells whether network stats are available for the given network type. The flag is stored
     * once some non-zero usage has been read for today, and is read back on later calls.
     */
    public boolean isAvailableOnThisDevice(Context context, int networkType) {
        // The key embeds the network type name, device model and SDK level. For example, TYPE_WIFI
        // on model "AB 12" at SDK 29 gives "nsIsAvailable:Wifi:AB_12:29", so an OS upgrade starts
        // from an unset flag.
        String tpKey = getNetworkStatsAvailabilityFlagStorageKey(context, networkType);
        boolean isAvailableOnThisDevice = TechParamsHelper.getBooleanParam(context, tpKey, false);

        // A probe runs only while the flag is false. This method never stores false, so once true
        // the flag stays true until the key itself changes.
        if(!isAvailableOnThisDevice) {
            long nowMs = System.currentTimeMillis();
            long startOfDayToStatsMs = Util.getStartOfDayDateMs(nowMs);
            long endOfDayToStatsMs = Util.getEndOfDayDateMs(startOfDayToStatsMs);
            // The window runs from the start of today to the end of that day, capped at the
            // current time.
            endOfDayToStatsMs = Math.min(nowMs, endOfDayToStatsMs);

            // The aggregate overload never returns null, but it throws through
            // checkMethodCanCurrentlyBeCalled when the usage stats permission is missing. This
            // method therefore needs that permission whenever the flag is not yet stored.
            long usage[] = getSummaryUsage(networkType, startOfDayToStatsMs, endOfDayToStatsMs);
            // A day with no traffic so far reads as {0, 0}, which leaves the flag unset, so the
            // probe repeats on the next call.
            if(usage != null && (usage[0] != 0 || usage[1] != 0)) {
                TechParamsHelper.storeBooleanParam(context, tpKey, true);
                isAvailableOnThisDevice = true;
            }
        }

        return isAvailableOnThisDevice;
    }

    /**
     * Checks only the platform level; the permission is checked separately by
     * canCurrentlyBeUsedOnThisDevice.
     */
    public static boolean canPotentiallyBeUsedOnThisDevice() {
        return Constants.ON_MARSHMALLOWS_OR_NEWER;
    }

    public static boolean canCurrentlyBeUsedOnThisDevice(Context context) {
        // The permission can be granted or revoked while the app runs, so this result can change
        // between calls, unlike canPotentiallyBeUsedOnThisDevice.
        return canPotentiallyBeUsedOnThisDevice() && AndroidUsageStatsAdapter.hasPackageUsageStatsPermission(context);
    }

    /**
     * Guard at the top of each per-subscriber query; it throws G3WatchdogException with the
     * caller's method name instead of letting the system call fail.
     */
    private void checkMethodCanCurrentlyBeCalled(String methodName) {
        if(!canCurrentlyBeUsedOnThisDevice(context)) {
            throw new G3WatchdogException(TAG, "Method %s cannot currently be called (PACKAGE_USAGE_STATS permission not granted).", methodName);
        }
    }

    public static String getNetworkStatsAvailabilityFlagStorageKey(Context context, int networkType) {
        String networkTypeDesc;

        // Types other than mobile, wifi and wimax get an empty description, so they all share one
        // key such as "nsIsAvailable::AB_12:29". Spaces in the model are replaced by underscores
        // in both keys built in this class.
        switch(networkType) {
            case ConnectivityManager.TYPE_MOBILE: networkTypeDesc = "Mobile"; break;
            case ConnectivityManager.TYPE_WIFI:   networkTypeDesc = "Wifi"; break;
            case ConnectivityManager.TYPE_WIMAX:  networkTypeDesc = "Wimax"; break;
            default:                              networkTypeDesc = ""; break;
        }

        return String.format("nsIsAvailable:%s:%s:%d", networkTypeDesc, Build.MODEL.replace(" ", "_"), Constants.androidSdkLevel);
    }

    // ----------------------------------------------------------------------------------------------------
    // --- Util methods ---------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------

    public static boolean hasNetworkStatsPermission(Context context) {
        // Same permission test as canCurrentlyBeUsedOnThisDevice but without the platform level
        // check, so it relies on the caller to check the level first.
        return AndroidUsageStatsAdapter.hasPackageUsageStatsPermission(context);
    }

    // --- Query methods helper --------------------------------------------------------------------------

    public long[] getSummaryUsage(int networkType, long startTimeMs, long endTimeMs) {
        // Starts at zero, and subscribers whose query returns null add nothing. The result is
        // therefore never null, and all queries failing gives the same {0, 0} as no traffic.
        // Example: two SIMs returning {100, 20} and {5, 0} give {105, 20}.
        long aggregatedUsage[] = new long[]{0l, 0l};

        // getSubscriberIds always yields at least one entry (possibly null), so this loop runs at
        // least once and the permission check always runs.
        for(String imsi: getSubscriberIds(networkType)) {
            long usage[] = getSummaryUsage(networkType, imsi, startTimeMs, endTimeMs);
            if(usage != null) {     // may be null on error
                aggregatedUsage[0] += usage[0];
                aggregatedUsage[1] += usage[1];
            }
        }

        return aggregatedUsage;
    }

    // --- Query methods ---------------------------------------------------------------------------------

    public long[] getSummaryUsage(int networkType, String subscriberId, long startTimeMs, long endTimeMs) {
        checkMethodCanCurrentlyBeCalled("getSummaryUsage");

        NetworkStats.Bucket bucket = null;
        try {
            // querySummaryForUser returns one bucket totalling the device's traffic for the
            // window. Any exception is caught and logged, leaving bucket null so that the method
            // returns null.
            bucket = networkStatsManager.querySummaryForUser(networkType, subscriberId, startTimeMs, endTimeMs);
        } catch(Exception e) {
            Log.e(TAG, String.format("Can't call NetworkStatsManager.querySummaryForUser(): %s", e));
        }

        // Index 0 holds received bytes and index 1 holds sent bytes; every long[] in this class
        // keeps that order.
        return bucket == null ? null : new long[]{bucket.getRxBytes(), bucket.getTxBytes()};
    }

    /**
     * Unlike getSummaryUsage, this returns null when every subscriber query failed, and an empty
     * map when the queries succeeded but reported nothing.
     */
    public Map<Integer,long[]> getUsageByApp(int networkType, long startTimeMs, long endTimeMs) {
        Map<Integer,long[]> aggregatedUsageMap = null;

        for(String imsi: getSubscriberIds(networkType)) {
            Map<Integer,long[]> usageMap = getUsageByApp(networkType, imsi, startTimeMs, endTimeMs);

            if(usageMap != null) {      // may be null on error
                // The first non-null map becomes the accumulator itself rather than a copy; later
                // maps are folded into it.
                if(aggregatedUsageMap == null) {
                    aggregatedUsageMap = usageMap;
                } else {
                    for(Map.Entry<Integer,long[]> entry: usageMap.entrySet()) {
                        int uid = entry.getKey();
                        long usage[] = entry.getValue();
                        long aggregatedUsage[] = aggregatedUsageMap.get(uid);

                        // Existing uid arrays are incremented in place, while uids seen for the
                        // first time take over the other map's array. Example: SIM A {1000:[10,2]}
                        // and SIM B {1000:[5,1], 1001:[3,0]} give {1000:[15,3], 1001:[3,0]}.
                        if(aggregatedUsage != null) {
                            aggregatedUsage[0] += usage[0];
                            aggregatedUsage[1] += usage[1];
                        } else {
                            aggregatedUsageMap.put(uid, usage);
                        }
                    }
                }
            }
        }

        return aggregatedUsageMap;
    }

    public Map<Integer, long[]> getUsageByApp(int networkType, String subscriberId, long startTimeMs, long endTimeMs) {
        checkMethodCanCurrentlyBeCalled("getUsageByApp");

        NetworkStats networkStats = null;
        try {
            // querySummary returns many buckets, with possibly several per uid (split by state or
            // tag), hence the summing loop below. Failures are logged and leave networkStats null,
            // so the method returns null.
            networkStats = networkStatsManager.querySummary(networkType, subscriberId, startTimeMs, endTimeMs);
        } catch(Exception e) {
            Log.e(TAG, String.format("Can't call querySummary(): %s", e));
        }

        Map<Integer, long[]> usageByUidMap = null;
        if(networkStats != null) {
            // sum up rx/tx bytes of all buckets by uid
            usageByUidMap = new Hashtable<>();

            // A single Bucket is reused, because getNextBucket overwrites it on each call. The
            // values are copied into new arrays before the next iteration, so nothing in the map
            // points at the bucket.
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            while(networkStats.hasNextBucket()) {
                networkStats.getNextBucket(bucket);
                int uid = bucket.getUid();

                long rxBytes = bucket.getRxBytes();
                long txBytes = bucket.getTxBytes();

                long usage[] = usageByUidMap.get(uid);
                if(usage == null) {
                    usageByUidMap.put(uid, new long[]{rxBytes, txBytes});
                } else {
                    // A fresh array replaces the stored one instead of mutating it. Example:
                    // buckets [300,40] then [200,10] for one uid store [500,50].
                    usageByUidMap.put(uid, new long[]{usage[0] + rxBytes, usage[1] + txBytes});
                }
            }
            // Closing releases the stats handle the system returned once all buckets have been
            // read.
            networkStats.close();
        }

        return usageByUidMap;
    }

    // --- Subscriber ids ----------------------------------------------------------------------------------

    // Returns the subscriber ids to query for the given network type: null for wifi, otherwise the
    // active subscriber id plus, on GSM phones and mobile networks, the IMSIs of the other SIMs.
    // null is used as a fallback when the subscriber ids can't be read.
    private List<String> getSubscriberIds(int networkType) {
        List<String> subscriberIds = new ArrayList<>();

        // The wifi query ignores the subscriber id, so a single null entry covers all wifi
        // traffic.
        if(NetHelper.isNetworkTypeWifi(networkType)) {
            subscriberIds.add(null);
        } else {
            try {
                // If this call or the SIM scan throws, the catch below appends null to whatever
                // ids were gathered before the exception.
                String currentIMSI = telephonyManager.getSubscriberId();
                subscriberIds.add(currentIMSI);

                if(NetHelper.isNetworkTypeMobile(networkType) && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                    for (SimCardHelper.SimInfo simInfo : SimCardHelper.getSimsInSlots(context)) {
                        // SIM entries with an imsi of 0 are skipped. The others are turned into
                        // decimal strings and compared with the active id, so that the active
                        // subscriber is queried only once.
                        if (simInfo.imsi != 0l) {
                            String imsi = Long.toString(simInfo.imsi);
                            if (!imsi.equals(currentIMSI)) {
                                subscriberIds.add(imsi);
                            }
                        }
                    }
                }
            } catch(Exception e) {
                // Log it in verbose mode, and try getting data with a null IMSI.
                subscriberIds.add(null);
                if(Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "getSubscriberIds:", e);
                }
            }
        }

        return subscriberIds;
    }

    // ----------------------------------------------------------------------------------------------------
    // --- Permission requests methods & classes ------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------

    public static boolean askForPermission(Activity activity, PermRequestReason permReason, PermRequestDialogVisibility permDialogVisibility, PermRequestListener permRequestListener) {
        // Returns whether a permission request should be shown, without showing anything. The
        // usage access settings screen must exist, and then ALWAYS wins over a stored opt-out.
        // Example: USER_PICKED with the opt-out stored gives false, while ALWAYS gives true.
        return AndroidUsageStatsAdapter.isUsageAccessSettingsActivityAvailable(activity) && (permDialogVisibility == PermRequestDialogVisibility.ALWAYS || !userAskedToNotShowPermRequestAgain(activity));
    }

    public static boolean askForPermission(Activity activity, PermRequestReason permReason, PermRequestDialogVisibility permDialogVisibility) {
        return askForPermission(activity, permReason, permDialogVisibility, null);
    }

    public static void startPermissionIntent(Activity activity) {
        try
        {
            // Opens the system usage access settings. If no activity resolves the intent or the
            // start fails in any other way, the catch shows the manual instructions instead.
            activity.startActivity(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS));
        }
        catch(Exception e)
        {
            AndroidUsageStatsAdapter.explainHowToManuallyGrantPermission(activity);
        }
    }

    public static boolean userAskedToNotShowPermRequestAgain(Context context) {
        // Reads the persisted opt-out flag, which is false when it was never stored.
        return getNetworkStatsDontShowPermRequest(context);
    }

    // --- Module private methods ----------------------------------------------------------------------------

    private static boolean getNetworkStatsDontShowPermRequest(Context context) {
        boolean defaultValue = false;
        return TechParamsHelper.getBooleanParam(context, getStorageKeyForNetworkStatsDontShowPermRequest(), defaultValue);
    }

    private static void setNetworkStatsDontShowPermRequest(Context context, boolean value) {
        TechParamsHelper.storeBooleanParam(context, getStorageKeyForNetworkStatsDontShowPermRequest(), value);
    }

    public static void resetNetworkStatsDontShowPermRequest(Context context) {
        // Deleting the key rather than storing false makes later reads fall back to the default of
        // false.
        TechParamsHelper.deleteParam(context, getStorageKeyForNetworkStatsDontShowPermRequest());
    }

    private static String getStorageKeyForNetworkStatsDontShowPermRequest() {
        if(networkStatsDontShowPermRequestCache == null) {
            // The key has the form "networkStatsDontShowPermRequest:<model>:<sdk>", with spaces in
            // the model replaced by underscores, so an opt-out is tied to the device model and OS
            // level.
            networkStatsDontShowPermRequestCache = String.format("%s:%s:%d", K_NETWORK_STATS_DONT_SHOW_PERM_REQUEST, Build.MODEL.replace(" ", "_"), Constants.androidSdkLevel);
        }

        return networkStatsDontShowPermRequestCache;
    }

    // ----------------------------------------------------------------------------------------------------
    // --- Test methods --------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------

    public void testAndroid6NetworkStats(Calendar planCurrentStartDate) {
        // Diagnostic only: it logs day and plan totals for mobile and wifi, then times 100
        // repeated calls of each query style. It logs at error level and does not call
        // checkMethodCanCurrentlyBeCalled, so query failures are only logged.
        if(!Constants.ON_MARSHMALLOWS_OR_NEWER) {
            Log.e(TAG, "testAndroid6NetworkStats requires Android 6.0 or newer");
            return;
        }

        String currentIMSI = telephonyManager.getSubscriberId();
        // The day window spans midnight to midnight, unlike isAvailableOnThisDevice, which caps
        // the end at the current time.
        long todayAt00h00Ms = Util.getTodayAt00h00Ms();
        long tonightAt24h00Ms = Util.getTonightAt24h00Ms();

        _testNSQuerySummaryForUser("DAY", "MOBILE",  ConnectivityManager.TYPE_MOBILE, currentIMSI, todayAt00h00Ms, tonightAt24h00Ms, false);
        _testNSQuerySummaryForUser("DAY", "WIFI",    ConnectivityManager.TYPE_WIFI, null,       todayAt00h00Ms, tonightAt24h00Ms, false);

        // The plan window runs from the plan's start to the current time.
        long planCurrentStartDateMs = planCurrentStartDate.getTimeInMillis();
        long nowTime = System.currentTimeMillis();
        _testNSQuerySummaryForUser("PLAN", "MOBILE", ConnectivityManager.TYPE_MOBILE, currentIMSI, planCurrentStartDateMs, nowTime, false);
        _testNSQuerySummaryForUser("PLAN", "WIFI",   ConnectivityManager.TYPE_WIFI, null, planCurrentStartDateMs, nowTime, false);

        _testNSQuerySummary("DAY", "MOBILE",  ConnectivityManager.TYPE_MOBILE, currentIMSI, todayAt00h00Ms, tonightAt24h00Ms, false);
        _testNSQuerySummary("DAY", "WIFI",    ConnectivityManager.TYPE_WIFI,   currentIMSI, todayAt00h00Ms, tonightAt24h00Ms, false);

        // test call times

        int loops = 100;
        long nowMsBefore = System.currentTimeMillis();

        // During timing, noLog is true, so each loop measures the query and bucket handling
        // without the log formatting.
        for(int i = 0 ; i < loops ; i++) {
            _testNSQuerySummaryForUser("DAY", "MOBILE", ConnectivityManager.TYPE_MOBILE, currentIMSI, todayAt00h00Ms, tonightAt24h00Ms, true);
        }

        long nowMsAfter = System.currentTimeMillis();
        long nowMsDiff = nowMsAfter - nowMsBefore;
        // The average is the total divided by the loop count; for example, 250 ms over 100 calls
        // logs 2.50 per call.
        Log.e(TAG, String.format("%d calls to _testNSQuerySummaryForUser (global usage) took %d ms (%.2f par call)", loops, nowMsDiff, ((double)nowMsDiff) / loops));

        nowMsBefore = System.currentTimeMillis();
        for(int i = 0 ; i < loops ; i++) {
            _testNSQuerySummary("DAY", "MOBILE", ConnectivityManager.TYPE_MOBILE, currentIMSI, todayAt00h00Ms, tonightAt24h00Ms, true);
        }
        nowMsAfter = System.currentTimeMillis();
        nowMsDiff = nowMsAfter - nowMsBefore;

        Log.e(TAG, String.format("%d calls to _testNSQuerySummary (usage by app for all apps) took %d ms (%.2f par call)", loops, nowMsDiff, ((double)nowMsDiff) / loops));
    }

    /**
     * Runs the same single-bucket query as getSummaryUsage without the permission guard, and logs
     * rx, tx and a humanized total unless noLog is set.
     */
    private void _testNSQuerySummaryForUser(String periodDesc, String networkTypeDesc, int networkType, String subscriberId, long startTimeMs, long endTimeMs, boolean noLog) {
        NetworkStats.Bucket bucket = null;
        try {
            bucket = networkStatsManager.querySummaryForUser(networkType, subscriberId, startTimeMs, endTimeMs);
        } catch(Exception e) {
            Log.e(TAG, String.format("Can't call querySummaryForUser(): %s", e));
        }

        if(bucket != null) {
            long rxBytes = bucket.getRxBytes();
            long txBytes = bucket.getTxBytes();
            if(!noLog) {
                Log.e(TAG, String.format("%s %s usage (IMSI %s): rx=%d, tx=%d, total=%s", periodDesc, networkTypeDesc, subscriberId, rxBytes, txBytes, Util.humanizeBytes(rxBytes + txBytes)));
            }
        }
    }

    /**
     * Sums buckets by uid exactly like getUsageByApp, but keeps the map local and only logs it.
     */
    private void _testNSQuerySummary(String periodDesc, String networkTypeDesc, int networkType, String subscriberId, long startTimeMs, long endTimeMs, boolean noLog) {
        NetworkStats networkStats = null;
        try {
            networkStats = networkStatsManager.querySummary(networkType, subscriberId, startTimeMs, endTimeMs);
        } catch(Exception e) {
            Log.e(TAG, String.format("Can't call querySummary(): %s", e));
        }

        if(networkStats != null) {
            Map<Integer,long[]> usageByUidMap = new Hashtable<>();

            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            while (networkStats.hasNextBucket()) {
                networkStats.getNextBucket(bucket);
                int uid = bucket.getUid();

                long rxBytes = bucket.getRxBytes();
                long txBytes = bucket.getTxBytes();

                long usage[] = usageByUidMap.get(uid);
                if(usage == null) {
                    usageByUidMap.put(uid, new long[]{rxBytes, txBytes});
                } else {
                    usageByUidMap.put(uid, new long[]{usage[0] + rxBytes, usage[1] + txBytes});
                }
            }
            networkStats.close();

            // and display

            if(!noLog) {
                for (Map.Entry<Integer, long[]> usageByUidEntry : usageByUidMap.entrySet()) {
                    int uid = usageByUidEntry.getKey();
                    long[] usage = usageByUidEntry.getValue();

                    long rxBytes = usage[0];
                    long txBytes = usage[1];
                    long totalBytes = usage[0] + usage[1];

                    // Uids with zero total are skipped, and among the rest only the two hard-coded
                    // uids below are logged.
                    if(totalBytes > 0) {
                        if(uid == 10118 || uid == 10128) {
                            Log.e(TAG, String.format("%s %s usage (IMSI %s) for uid=%d: rx=%d, tx=%d, total=%s", periodDesc, networkTypeDesc, subscriberId, uid, rxBytes, txBytes, Util.humanizeBytes(totalBytes)));
                        }
                    }
                }
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // --- Module private classes ---------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------

    public enum PermRequestReason {LOLLIPOP, MARSHMALLOWS, NOUGAT}
    /**
     * askForPermission treats only ALWAYS specially; any other visibility value defers to the
     * stored opt-out flag.
     */
    public enum PermRequestDialogVisibility {ALWAYS, USER_PICKED, ONE_SHOT}
    public enum PermRequestUserChoice {OK, CANCEL, DONT_SHOW_AGAIN}

    public interface PermRequestListener {
        void onUserChoice(PermRequestUserChoice permRequestUserChoice);
    }

}
