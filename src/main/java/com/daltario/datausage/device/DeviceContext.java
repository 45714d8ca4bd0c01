/*
 * Snapshot of the running platform taken at construction: the Android Context, the API level from
 * Build.VERSION.SDK_INT, and whether NetHelper reports a 4G connection. Device implementations
 * receive it in every query and compare apiLevel against fixed thresholds through the onAndroid
 * predicates. Because the fields are public, callers can change apiLevel before querying.
 */
package com.daltario.datausage.device;

import android.content.Context;
import android.os.Build;

import com.daltario.datausage.net.NetHelper;

/**
 * Container for "device" context, used to store infos that will be used
 * to determine what are the best default settings to use for a specific device.
 * 
 */
public class DeviceContext {
	
	  /**
	   * Named API levels used as thresholds against apiLevel; level 20 has no constant and is
	   * written inline below.
	   */
	  public static final int ANDROID_4_1_API_LEVEL = 16;
	  public static final int ANDROID_4_2_API_LEVEL = 17;
	  public static final int ANDROID_4_3_API_LEVEL = 18;
	  public static final int ANDROID_4_4_API_LEVEL = 19;
      public static final int ANDROID_5_0_API_LEVEL = 21;

	  /**
	   * Public and non-final, so any holder can replace these values after construction.
	   */
	  public Context context;
	  public int apiLevel;
	  public boolean isOn4G;

	  public DeviceContext(Context context) {
	    this.context = context;
	    apiLevel = Build.VERSION.SDK_INT;
	    // A null context skips the NetHelper call and leaves isOn4G false.
	    isOn4G = (context != null) ? NetHelper.isOn4G(context) : false;
	  }

	  public String toString() {
	    return String.format("<DeviceContext context=%s apiLevel=%d isOn4G=%s>",
	        context, apiLevel, isOn4G);
	  }

	  public int getApiLevel() {
	    return apiLevel;
	  }

	  public boolean onAndroidPreFroyo() {
	    // Strictly below 8, the exact complement of onAndroidFroyoOrNewer.
	    return apiLevel < 8;
	  }

	  public boolean onAndroidFroyoOrNewer() {
	    return apiLevel >= 8;
	  }

	  public boolean onAndroidGingerbreadOrNewer() {
	    return apiLevel >= 9;
	  }

	  public boolean onAndroidGingerbreadMR1OrNewer() {
	    return apiLevel >= 10;
	  }

	  public boolean onAndroidPreIcs() {
	    return apiLevel < 14;
	  }

	  public boolean onAndroidIcs() {
	    // Exact match only: 15 returns false here but true from onAndroidIcsOrNewer.
	    return apiLevel == 14;
	  }

	  public boolean onAndroidIcsOrNewer() {
	    return apiLevel >= 14;
	  }

	  public boolean onAndroidIcsMR1OrNewer() {
	    return apiLevel >= 15;
	  }

	  public boolean onAndroidJellyBeanOrNewer() {
	    return apiLevel >= ANDROID_4_1_API_LEVEL;
	  }

	  public boolean onAndroidJellyBeanMR1OrNewer() {
	    return apiLevel >= ANDROID_4_2_API_LEVEL;
	  }

	  public boolean onAndroidJellyBeanMR2OrNewer() {
	    return apiLevel >= ANDROID_4_3_API_LEVEL;
	  }

	  public boolean onAndroidKitKatOrNewer() {
	    return apiLevel >= ANDROID_4_4_API_LEVEL;
	  }
        
        public boolean onAndroidKitKatWatchOrNewer() {
            // Level 20 sits between KitKat and Lollipop, so it makes this true while
            // onAndroidLollipopOrNewer stays false.
            return apiLevel >= 20;
        }

        public boolean onAndroidLollipopOrNewer() {
            return apiLevel >= ANDROID_5_0_API_LEVEL;
        }
}
