/*
 * Static entry points: init creates the DataUsageManager singleton and starts its monitor service;
 * hasUsageAccessSetting asks the usage-stats adapter whether the usage-access settings screen
 * exists.
 */
package com.daltario.datausage;

import android.content.Context;

import com.daltario.datausage.analytics.AndroidUsageStatsAdapter;

public class AvenueAnalytics {
    public static void init(Context context){
        DataUsageManager.getInstance(context);
    }
    public static boolean hasUsageAccessSetting(Context context){
        return AndroidUsageStatsAdapter.isUsageAccessSettingsActivityAvailable(context);
    }
}
