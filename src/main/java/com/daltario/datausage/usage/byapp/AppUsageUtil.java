package com.daltario.datausage.usage.byapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.daltario.datausage.report.AppUsageUpdater;
import com.daltario.datausage.usage.UsageCounters;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the per-app context menu shown from usage lists.
 */
public class AppUsageUtil {

	private static final String TAG = "3gw.AppUsageUtil";
	
	private static final String APP_MENU_STATS_ITEM = "stats";
	private static final String APP_MENU_OPEN_ITEM = "open";
	private static final String APP_MENU_INFO_ITEM = "info";
	
	private enum ActionOnApp {APP_STATS, APP_OPEN, APP_INFO};
	
	/**
	 * builds the contextual menu associated to an app
	 * @param uid the app-unique id, as used by Android 
	 * @param period the usage period the menu relates to
	 * @param hostActivity an activity displayed on screen so we can attach the menu to it
	 * @return false if the app could not be found, true otherwise
	 */
	public static boolean showAppContextualMenu(int uid, UsageCounters.PeriodType period, Activity hostActivity) {
		boolean menuDisplayed;

		if (uid == InstalledAppsMgr.UFO_UID) { // traffic not attributed to any app (UFO)
			showUfoDescDialog(hostActivity);
			menuDisplayed = true;
  	   } else {
  		   // the following tests and retrieves an app description from its UID
  		   InstalledAppsMgr appsMgr = InstalledAppsMgr.getInstance();
  		   String packageName = appsMgr.getAppPackageNameForUid(uid);
  		   if (packageName != null) {
  			   try {
  				   PackageManager pm = hostActivity.getPackageManager();
  				   // The return value is not used. Any exception from this lookup is taken to mean
  				   // the package is gone.
  				   pm.getPackagesForUid(uid);
  			   } catch(Exception e) {
  				   packageName = null;
  			   }
  		   }
  		   if (packageName == null) {
  			   // the app may have been uninstalled while the list of apps was not updated yet
  			   if (Log.isLoggable(TAG, Log.WARN)) {
  				   Log.w(TAG, String.format("showAppContextualMenu: package (id=%d) vanished", uid));
  			   }
  			   menuDisplayed = false;
  		   } else {
  			  final String appPackageName = packageName;
  			  // A missing description also makes the method return false, as for a vanished
  			  // package.
  			  InstalledAppsMgr.AppDesc app = appsMgr.getAppDescForPackageName(packageName);
  			  if (app == null) {
  				  menuDisplayed = false;
  			  } else {
  				  final String appName = app.getPreferredLabel();
  				  appsMgr.isAppLaunchable(uid,appPackageName);
  				  
  				  Map<String,String> appMenuIds = new HashMap<String,String>();
  				  
  				  // The stats source is created and queried only when per-app counting may work on
  				  // this device.
  				  boolean appDataUsageCountingPotentiallyAvailable = AppUsageUpdater.isAppDataUsageCountingPotentiallyAvailableOnThisDevice(hostActivity);
  				  if (appDataUsageCountingPotentiallyAvailable) {
  					  StdAppUsageUpdater app3GStatsSource = StdAppUsageUpdater.createOrGetInstance(hostActivity); 
  					  app3GStatsSource.getAppUsage(uid);
  				  }
  				  
  				  // True here means the request was handled, even though no dialog is created.
  				  if (appMenuIds.isEmpty()) { // no app action
  					  menuDisplayed = true;
  				  } else {
  					  AlertDialog.Builder menuBuilder = new AlertDialog.Builder(hostActivity);
					
	  				  hostActivity.getLayoutInflater();
  					   
  					   // set dialog box title
  					   menuBuilder.setTitle(appName);
  					   
  					   // The icon is set on both the builder and the created dialog. A null icon
  					   // leaves the dialog's default.
  					   Drawable icon = InstalledAppsMgr.getApplicationIcon(hostActivity, uid, app.packageName);
  					   if (icon != null) {
  						   menuBuilder.setIcon(icon);
  					   }
  					   					 
  					   AlertDialog appMenuDialog = menuBuilder.create();
  					   if (icon != null) {
  						   appMenuDialog.setIcon(icon);
  					   }
  					   menuDisplayed = true;
  				  }
				}
			}
  	   }

  	   return menuDisplayed;
	}
	
	private static void showUfoDescDialog(final Activity hostActivity) {
	}
}
