package com.daltario.datausage.usage.byapp;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;

import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.util.LogUtils;
import com.daltario.datausage.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class maintains a list of the applications that are currently installed
 * on the device, and can be used to retrieve information on a specific application.
 * It also handles the platform-specific differences related to apps, like the fact
 * that SDK version 7 doesn't support per-app TX and RX counters.
 * It is a singleton.
 * Don't forget to invoke the InstalledAppsMgr.createOrGetInstance() method before using this class!
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class InstalledAppsMgr {
	private static final String TAG = "3gw.InstalledAppsMgr";
	
	
	// Public attributes
	public static final int UFO_UID = -100;
	public static final String UFO_PACKAGE_NAME = "unaccounted.for";
	public static final String UFO_LABELS = "OS services";
	public static final int UFO_ICON = 0;
	public static final int ANDROID_SYSTEM_UID = 1000;
	public static final String ANDROID_SYSTEM_PACKAGE_NAME = "android";
	public static final String ANDROID_SYSTEM_LABELS = "Android System";
	public static final int FIRST_PRE_INSTALLED_APP_UID = 10000;
	/**
	 * Equals 10100, 100 above FIRST_PRE_INSTALLED_APP_UID.
	 */
	public static final int FIRST_USER_INSTALLED_APP_UID = FIRST_PRE_INSTALLED_APP_UID + 100;
	public static final int FIRST_NON_SYSTEM_APP_UID = FIRST_PRE_INSTALLED_APP_UID;
	public static final int MEDIA_SERVER_UID = 1013;
	public static final String MEDIA_SERVER_PACKAGE_NAME = "streaming.media";
	public static final String MEDIA_SERVER_LABELS = "Streaming Media";
	public static final int MEDIA_SERVER_ICON = 0;
	public static final int USB_TETHERING_UID = -105;
	public static final String USB_TETHERING_PACKAGE_NAME = "usb.tethering";
	public static final String USB_TETHERING_LABELS = "USB tethering";
	public static final int USB_TETHERING_ICON = 0;
	public static final int BLUETOOTH_TETHERING_UID = -120;
	public static final String BLUETOOTH_TETHERING_PACKAGE_NAME = "bluetooth.tethering";
	public static final String BLUETOOTH_TETHERING_LABELS = "Bluetooth tethering";
	public static final int BLUETOOTH_TETHERING_ICON = 0;
	public static final int WIFI_TETHERING_UID = -110;
	public static final String WIFI_TETHERING_PACKAGE_NAME = "wifi.tethering";
	public static final String WIFI_TETHERING_LABELS = "Wi-Fi tethering";
	public static final int WIFI_TETHERING_ICON = 0;
	public static final int ANDROID_PHONE_UID = 1001;
	public static final int ANDROID_ROOT_UID = 0;
	/**
	 * Maps pseudo-app package names to their uids. The unaccounted-for pseudo-app is deliberately
	 * absent.
	 */
	private static final Map<String, Integer> pseudoAppPackageNameToUidMap = new HashMap<String, Integer>();  // packageName => uid
	static {
		pseudoAppPackageNameToUidMap.put(MEDIA_SERVER_PACKAGE_NAME, MEDIA_SERVER_UID);
		pseudoAppPackageNameToUidMap.put(USB_TETHERING_PACKAGE_NAME, USB_TETHERING_UID);
		pseudoAppPackageNameToUidMap.put(BLUETOOTH_TETHERING_PACKAGE_NAME, BLUETOOTH_TETHERING_UID);
		pseudoAppPackageNameToUidMap.put(WIFI_TETHERING_PACKAGE_NAME, WIFI_TETHERING_UID);
	}
	private static final AppDesc UFO_DESC = new AppDesc(UFO_UID, UFO_PACKAGE_NAME, UFO_LABELS, null, 0);
	
	private static Drawable gsfIconCache = null;
	
	public static class AppDesc implements Cloneable {
		public int uid;							// application uid: once an app is installed, its uid is assigned to it forever
		public String packageName;				// the package name of any application having this uid (there can be several that have the same, like Google system apps)
		public String labelsAsCsv;				// a string of labels, separated by coma
		public String labels[];   				// same as above, but parsed
		public String versionName; 				// loaded from the manifest's android:versionName pref.
		public int versionCode; 				// loaded from the manifest's android:versionCode pref.
		
		public AppDesc(int uid, String packageName, String labelsAsCsv, String versionName, int versionCode) {
			assert (labelsAsCsv != null && labelsAsCsv.length() > 0);
			
			this.uid = uid;
			this.packageName = packageName;
			
			this.labelsAsCsv = labelsAsCsv;
			this.labels = getLabelsFromCsv(labelsAsCsv);
			
			// A null version name is stored as "", so callers can rely on a non-null value.
			this.versionName = (versionName != null ? versionName : "");
			this.versionCode = versionCode;
		}
		
		@Override
		protected AppDesc clone() {
			// super.clone cannot throw here because the class implements Cloneable.
			AppDesc clone = null;
			
			try {
				clone = (AppDesc) super.clone();
			} catch (CloneNotSupportedException e) {
				// ignore
			}
			
			return clone;
		}
		
		
		// may change the app's label! This method is public because its easiest to call it when we have all the relevant information...
		public void addLabel(String appLabel) {
			assert (appLabel != null);
			
			// This is a substring test on the whole CSV, not a per-label match. With "Play Store"
			// already present, adding "Play" does nothing. A label containing a comma is later
			// split into two labels.
			if (!labelsAsCsv.contains(appLabel)) {
				labelsAsCsv = String.format("%s,%s", labelsAsCsv, appLabel);
				labels = getLabelsFromCsv(labelsAsCsv);
			}
		}
		
		// helper method
		public String getPreferredLabel() {
			return labels[0];
		}
        
		// helper method
        public static String[] getLabelsFromCsv(String labelsAsCsv) {
        	// For example, "Maps, Play\nStore" gives ["Maps", "Play Store"]. An empty string still
        	// gives one element, so labels[0] always exists.
        	String[] labels = labelsAsCsv.split(",");
        	for (int i = 0; i < labels.length; i++) {
        		labels[i] = labels[i].replace('\n', ' ').trim();
        	}
        	
        	return labels;
        }
    }
	
	/**
	 * Callbacks run on the thread that handled the package broadcast, while that thread holds the
	 * listeners monitor.
	 */
	public interface AppInstallListener {
		void onAppRegistered(AppDesc app, boolean appUidChanged, boolean appMovedFromSdCard);
		void onAppUnregistered(int appUid);
	}
	
	
	// Private attributes
	private Context context;
	private PackageManager pkgManager;
	private List<WeakReference<AppInstallListener>> listeners;
	
	private SparseArray<AppDesc> installedAppsMap;		// application list (that supports usage counting). Can be read and written by several threads => access protected by synchronized() block 
	private ArrayList<AppDesc> installedAppsList;		// same as installedAppsMap in a different format. Useful for the UI.
	private Object appMapLock;  		                // any read/write to installedAppsMap and installedAppsList must happen in a synchronized(appMapLock) block 
	private SharedPreferences cacheStorage;
	
	// singleton
	private static InstalledAppsMgr singleton = null;
	private int g3watchdogUid;  // Cached uid of this application
	
	private InstalledAppsMgr(Context context) {
		// FROYO is API 8, matching @TargetApi. The check runs before any field is set.
		if (isUsagePerAppSupportedOnThisPlatform() == false) {
			throw new G3WatchdogException(TAG, "Application usage counting requires Android 2.2 (you have %s)",
					Build.VERSION.RELEASE);
		}
		
		this.context = context.getApplicationContext(); // can help to avoid memory leaks
		this.pkgManager = this.context.getPackageManager();
		this.listeners = new ArrayList<WeakReference<AppInstallListener>>();
		this.installedAppsMap = null;
		this.installedAppsList = null;
		this.appMapLock = new Object();
		this.cacheStorage = this.context.getSharedPreferences(CACHE_APP_LABELS_NAME, Context.MODE_PRIVATE);
		
		// Generates installedAppsMap
		getInstalledApplicationsMap();
		
		// 3GWatchdog uid is cached the 1st time get3GWatchdogUid() is invoked. 0 means that it won't be used as a real value.
		this.g3watchdogUid = 0;
		
	    // Register for package changes
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                InstalledAppsMgr.this.processEvent(intent);
            }
        };
        
        try {
 	        // One receiver instance is registered for all three actions, and all of them go to
 	        // processEvent.
 	        IntentFilter externalAppsAvailableFilter = new IntentFilter(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
 	        this.context.registerReceiver(receiver, externalAppsAvailableFilter);
 	        
 	       IntentFilter packageAddedFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
 	       // ACTION_PACKAGE_ADDED and ACTION_PACKAGE_REMOVED carry a "package:" data URI. A filter
 	       // without this scheme would not match them. The external-apps broadcast has no data, so
 	       // it gets its own scheme-less filter.
 	       packageAddedFilter.addDataScheme("package");
	       this.context.registerReceiver(receiver, packageAddedFilter);
	       
	       IntentFilter packageRemovedFilter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
	       packageRemovedFilter.addDataScheme("package");
	       this.context.registerReceiver(receiver, packageRemovedFilter);
        } catch (Exception e) {
        	throw new G3WatchdogException(e, TAG, "Can't register receiver");
        }
	}
	

	//
	// Public interface
	//
	
	public static boolean isUsagePerAppSupportedOnThisPlatform() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO);
	}
	
	//must be called before calling the getInstance() method
	public static synchronized InstalledAppsMgr createOrGetInstance(Context context) {
		// The context is used only by the first call. Later calls return the existing instance
		// unchanged.
		if (singleton == null) {
			singleton = new InstalledAppsMgr(context);
		}
		
		return singleton;
	}
	
	public static synchronized InstalledAppsMgr getInstance() {
		if (singleton == null) {
			throw new G3WatchdogException(TAG, "Can't get InstalledAppsMgr singleton: not created yet.");
		}
		
		return singleton;
	}
	
	// The map is thread-safe entry. Any change in the map must happen under the 
    // synchronized(appMapLock) block
	public SparseArray<AppDesc> getInstalledAppsMap() {
		return copyInstalledAppsMap();
	}
	
	private SparseArray<AppDesc> copyInstalledAppsMap() {
		synchronized (appMapLock) {
			SparseArray<AppDesc> copy = new SparseArray<AppDesc>();
			
			for (int i = 0; i < installedAppsMap.size(); i++) {
				int appUid = installedAppsMap.keyAt(i);
				AppDesc appDesc = installedAppsMap.get(appUid);
				// Each entry is cloned, so callers can reassign fields without touching registered
				// entries. The labels array is still shared, but addLabel replaces it rather than
				// mutating it.
				copy.put(appUid, appDesc.clone());
			}
							
			return copy;
		}
	}
	
	// The list is thread-safe entry. Any change in the list must happen under the 
	// synchronized(appMapLock) block
	public List<AppDesc> getInstalledAppsList() {
		synchronized (appMapLock) {
			// Only the list is copied; its AppDesc elements are the registered instances.
			return (ArrayList<AppDesc>) installedAppsList.clone();
		}
	}
	
	// App must be registered (i.e. supports usage counting)
	public boolean isAppInstalled(int appUid) {
		synchronized (appMapLock) {
			return (installedAppsMap.indexOfKey(appUid) >= 0);
		}
    }
	
	// Returns null if app not found
	public AppDesc getAppDescForUid(int appUid) {
		// The unaccounted-for pseudo-app is never in the map. The same shared UFO_DESC instance is
		// returned to every caller.
		if (appUid == UFO_UID) {
			// special case for the "unaccounted for" pseudo-application
			return UFO_DESC;
		} else {
			synchronized (appMapLock) {
				return installedAppsMap.get(appUid);
			}
		}
	}
	
	// Returns null if app not found
	public AppDesc getAppDescForPackageName(String refPackageName) {
		// An unknown package yields uid -1, for which the map has no entry, so null is returned.
		int appUid = getAppUidForPackageName(refPackageName);
		AppDesc appDesc;
		synchronized (appMapLock) {
			appDesc = installedAppsMap.get(appUid);
		}
		
		assert(appDesc == null || appDesc.packageName.equals(refPackageName));
		
		return appDesc;
	}
	
	// Returns -1 if app not found/uninstalled
    public int getAppUidForPackageName(String refPackageName) {
        int appUid = -1;
        
        // Pseudo-app package names resolve from the static map without querying the package
        // manager. UFO_PACKAGE_NAME is not among them.
        Integer pseudoAppUid = pseudoAppPackageNameToUidMap.get(refPackageName);
        if (pseudoAppUid != null) {
        	appUid = pseudoAppUid.intValue();
        } else {
	        try {
	            ApplicationInfo appInfo = pkgManager.getApplicationInfo(refPackageName, 0);
	            appUid = appInfo.uid;
	        } catch (NameNotFoundException e) {
	        	// not found: keep -1
	        }
        }
        
        return appUid;
    }
    
    // Caches the G3 Watchdog uid
    public int get3GWatchdogUid() {
    	// 0 marks "not looked up yet". A failed lookup stores -1, which is then returned without
    	// retrying.
    	if (this.g3watchdogUid == 0) {
    		this.g3watchdogUid = getAppUidForPackageName(this.context.getPackageName());
    	}
    	
    	return this.g3watchdogUid;
    }
	
	// Returns null if app not found
	public String getAppPackageNameForUid(int appUid) {
	    AppDesc appDesc;
	    synchronized (appMapLock) {
	        appDesc = installedAppsMap.get(appUid);
	    }
	    return (appDesc == null ? null : appDesc.packageName);
	}
	
	// It can be slow => avoid calling it several times
	public static Drawable getApplicationIcon(final Context context, final int appUid, final String appPackageName) {
		Drawable icon = null;
		
		// App icon is different for pseudo-application
		int pseudoAppResId = 0;
		switch (appUid) {
		case UFO_UID: 
			pseudoAppResId = UFO_ICON;
			break;
	
		case USB_TETHERING_UID:
			pseudoAppResId = USB_TETHERING_ICON;
			break;

		case BLUETOOTH_TETHERING_UID:
			pseudoAppResId = BLUETOOTH_TETHERING_ICON;
			break;

		case WIFI_TETHERING_UID:
			pseudoAppResId = WIFI_TETHERING_ICON;
			break;

		case MEDIA_SERVER_UID:
			pseudoAppResId = MEDIA_SERVER_ICON;
			break;

		default:
			break;
		}
        
		// A resource id of 0 means no pseudo-app icon, so the icon comes from the package manager
		// by package name.
		if (pseudoAppResId == 0) {
            try {
            	// Google Services Framework icon is cached
            	if (appPackageName.equals("com.google.android.gsf")) {
            		if (gsfIconCache == null) {
            			gsfIconCache = context.getPackageManager().getApplicationIcon(appPackageName);
            		}
            		icon = gsfIconCache;
            	} else {
            		icon = context.getPackageManager().getApplicationIcon(appPackageName);
            	}
            } catch (NameNotFoundException e) {
                // An unknown package leaves icon null.
                Log.w(TAG, String.format("Can't get icon for application '%s': %s", appPackageName, e.getMessage()));
            }
		} else {
			icon = context.getResources().getDrawable(pseudoAppResId);
		}
		
		return icon;
	}
	
	// It can be slow => avoid calling it several times
	public Drawable getApplicationIcon(final int appUid, final String appPackageName) {
		return getApplicationIcon(this.context, appUid, appPackageName);
	}
	
	
	public static boolean isAppLaunchable(Context context, int appUid, String appPackageName) {
		boolean isAppLaunchable = false;
		
		// Right now all the pseudo-apps are non-launchable
		switch (appUid) {
		case USB_TETHERING_UID:
		case BLUETOOTH_TETHERING_UID:
		case WIFI_TETHERING_UID:
		case MEDIA_SERVER_UID:
			isAppLaunchable = false;
			break;
			
		default:
			isAppLaunchable = (getLaunchIntentForPackage(context, appPackageName) != null);
		}
		
		return isAppLaunchable;
	}
	

	public boolean isAppLaunchable(int appUid, String appPackageName) {
		return isAppLaunchable(this.context, appUid, appPackageName);
	}
	
	// An application might not have any available information on Android API (provided by the PackageManager)
	// if it has been uninstalled.
	public static boolean isAppInfoAvailable(int appUid) {
		boolean isAppInfoAvailable = false;
		
		// Right now the pseudo-apps have no app info
		switch (appUid) {
		case USB_TETHERING_UID:
		case BLUETOOTH_TETHERING_UID:
		case WIFI_TETHERING_UID:
		case MEDIA_SERVER_UID:
			isAppInfoAvailable = false;
			break;
			
		default:
			isAppInfoAvailable = true;
		}
		
		return isAppInfoAvailable;
	}

	public static boolean startApplication(Context context, String appPackageName) {
		boolean result = false;
		
		Intent intent = getLaunchIntentForPackage(context, appPackageName);
		// Returns false when the package has no launch intent or startActivity throws.
		if (intent != null) {
			try {
				context.startActivity(intent);
				result = true;
			} catch (Exception e) {
				// just ignore
			}
		}
		
		return result;
	}
	
	public boolean startApplication(String appPackageName) {
		return startApplication(this.context, appPackageName);
	}
	
	/**
	 * Any exception from the package manager is reported as a null intent.
	 */
	private static Intent getLaunchIntentForPackage(Context context, String appPackageName) {
        Intent intent = null;
        
        try {
            intent = context.getPackageManager().getLaunchIntentForPackage(appPackageName);
        } catch (Exception ex) {
            // just ignore
        }
        
        return intent;
	}
	
	public static void showApplicationInfoPage(Activity activity, String appPackageName) {
        Intent intent = null;

        // The APPLICATION_DETAILS_SETTINGS action exists from API 9. Earlier releases are reached
        // through the explicit settings component with the "pkg" extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            Uri uri = Uri.parse("package:" + appPackageName);
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        } else {
            // Pre API 9
            intent = new Intent();
            intent
                    .setClassName("com.android.settings",
                            "com.android.settings.InstalledAppDetails")
                    .putExtra("pkg", appPackageName);
        }

        try {
            activity.startActivity(intent);
        } catch (Exception ex) {
            // just ignore
        }
    }
	
	public boolean registerListener(AppInstallListener listener, boolean highestPriority) {
		boolean added = false;
		
		// Clean up the list: can't afford to do it in a synchronized block...
		purgeListeners();
		
		synchronized (this.listeners) {
			boolean alreadyPresent = false;
			for (WeakReference<AppInstallListener> wrListener : this.listeners) {
				// Duplicates are detected by identity. References already purged cannot hide a
				// listener that is still live.
				if (wrListener.get() == listener) {
					alreadyPresent = true;
					break;
				}
			}
			
			// Add the listener
			if (alreadyPresent == false) {
				// A high-priority listener is inserted at index 0, so it is notified before those
				// already registered. Otherwise listeners are notified in registration order.
				int position = (highestPriority == true ? 0 : this.listeners.size());
				this.listeners.add(position, new WeakReference<AppInstallListener>(listener));
				added = true;
			}
		}
		
		return added;
	}
	
	public boolean unregisterListener(AppInstallListener listener) {
		boolean deletedSomething = false;
		boolean needsPurging = false;
		
		synchronized (this.listeners) {
			for (WeakReference<AppInstallListener> wrListener : this.listeners) {
				AppInstallListener registeredListener = wrListener.get();
				if (registeredListener == null) {
					needsPurging = true;
				} else if (registeredListener == listener) {
					// The reference is cleared rather than removed inside the for-each, which
					// avoids ConcurrentModificationException. purgeListeners then drops it along
					// with any other dead references.
					wrListener.clear();
					deletedSomething = true;
					break;
				}
			}
			
			if (deletedSomething || needsPurging) {
				purgeListeners();
			}
			
			return deletedSomething;
		}
	}
	
	private void purgeListeners() {
		synchronized (this.listeners) {
			Iterator<WeakReference<AppInstallListener>> i = this.listeners.iterator();
			while (i.hasNext()) {
				AppInstallListener listener = i.next().get();
				if (listener == null) {
					i.remove();
				}
			}
		}
	}
	
	
	//
	// Private interface
	//
	
	private static final String CACHE_APP_LABELS_NAME = "CACHE_APP_LABELS";
	
	/**
	 * This shares the instance monitor with onAppInstalled and onAppUninstalled, so package events
	 * are handled one at a time.
	 */
	private synchronized void processEvent(Intent intent) {
        // handle the event
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        
        if (action.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)) {
            if (extras != null) {
                String[] pkgList = extras.getStringArray(Intent.EXTRA_CHANGED_PACKAGE_LIST);
                int[] uidList = extras.getIntArray(Intent.EXTRA_CHANGED_UID_LIST); 
                
                if (pkgList != null && uidList != null) {
                	if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format("Received ACTION_EXTERNAL_APPLICATIONS_AVAILABLE, packages: %s", Util.objArrayToString(pkgList)));
                	
                	for (int appUid : uidList) {
						AppDesc appDesc = getSystemInfoForAppUid(appUid);
						if (appDesc != null) {
							// Apps becoming available again from external storage are registered
							// with replacing=false and appMovedFromSdCard=true. Only the uid list
							// is used; the package list is only logged.
							onAppInstalled(appUid, appDesc.packageName, appDesc.labelsAsCsv, false, true);
						} else {
		                	Log.w(TAG, String.format("processAppEvent: ACTION_EXTERNAL_APPLICATIONS_AVAILABLE: app uid (%d) not found in list of installed apps => ignore", appUid));
						}
                	}
                } else {
                	Log.w(TAG, "Received intent ACTION_EXTERNAL_APPLICATIONS_AVAILABLE but EXTRA_CHANGED_PACKAGE_LIST or EXTRA_CHANGED_UID_LIST is null => ignored.");
                }
            }
        } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
        	// EXTRA_UID defaults to 0 if absent.
        	int appUid = extras.getInt(Intent.EXTRA_UID);
            boolean replacing = extras.getBoolean(Intent.EXTRA_REPLACING);
            
            // Grab complete information about the new application
            // (tricky: we won't get anything here if the application has been uninstalled!)
        	AppDesc appDesc = getSystemInfoForAppUid(appUid);
        	if (appDesc != null) {
        		onAppInstalled(appUid, appDesc.packageName, appDesc.labelsAsCsv, replacing, false);
        	} else {
        		Log.w(TAG, String.format("processAppEvent: ACTION_PACKAGE_ADDED: app uid (%d) not found in list of installed apps => ignore", appUid));
        	}
        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
        	// Primitive version of the install handling code
        	int appUid = extras.getInt(Intent.EXTRA_UID);
        	boolean replacing = extras.getBoolean(Intent.EXTRA_REPLACING);
            
           	// With replacing=true the entry is kept. The ACTION_PACKAGE_ADDED that Android sends
           	// with replacing=true then overwrites it in place, so listeners see an update, not a
           	// removal.
           	onAppUninstalled(appUid, replacing);
        }
    }
	
	// Handle the even of an application being installed/uninstalled.
	// Don't forget that an application can be installed on the HD or SD card.

	// Used for app that have been added to the phone (because not a core phone application that's created 
    // at startup). Returns null if the application couldn't be retrieved.
    private synchronized AppDesc getSystemInfoForAppUid(final int appUid) {
    	AppDesc desc = null;

    	try {
    		if (appUid == ANDROID_SYSTEM_UID) {
    			desc = new AppDesc(appUid, ANDROID_SYSTEM_PACKAGE_NAME, ANDROID_SYSTEM_LABELS, null, 0);
    		} else {
    			StringBuffer buf = new StringBuffer();
    			int appVersionCode = 0;
    			String appVersionName = null;
    			String appPackageName = null;
    			boolean labelFound = false;

    			SharedPreferences.Editor editor = cacheStorage.edit();
    			boolean needToCommit = false;

    			for (ApplicationInfo appInfo : pkgManager.getInstalledApplications(0)) {
    				if (appInfo.uid == appUid) {
    					// Labels of all packages sharing the uid are joined with ", ".
    					// getLabelsFromCsv later trims the space. The package name and version
    					// kept are those of the last matching package.
    					if (buf.length() > 0) {
    						buf.append(", ");
    					}

    					appPackageName = appInfo.packageName;
    					try {
    						PackageInfo pkInfo = pkgManager.getPackageInfo(appPackageName, 0);
    						appVersionName = pkInfo.versionName;
    						appVersionCode = pkInfo.versionCode;
    					} catch (NameNotFoundException e) {
    						// Can't find application package info: ignore
    					}

    					// App label: not always easy to find, avoid getApplicationLabel() if it's already in the cache
    					String labelCacheKey = getAppLabelCacheKey(appPackageName);
    					String appLabel = cacheStorage.getString(labelCacheKey, null);
    					if (appLabel == null) {
    						appLabel = pkgManager.getApplicationLabel(appInfo).toString();
    						if (appLabel != null) {
    							editor.putString(labelCacheKey, appLabel);
    							needToCommit = true;
    						} else {
    							// A package with no label is skipped for the label only.
    							// appPackageName has already been overwritten with its name.
    							continue;
    						}
    					}

    					buf.append(appLabel.replace('\n', ' '));
    					labelFound = true;
    				}
    			}

    			// All labels newly read in this call are written in one commit.
    			if (needToCommit == true) {
    				editor.commit();
    			}

    			// Returns null when no package with this uid is installed or none had a label. The
    			// ANDROID_SYSTEM_UID entry is never looked up, because many packages share that
    			// uid.
    			if (labelFound == true) {
    				desc = new AppDesc(appUid, appPackageName, buf.toString(), appVersionName, appVersionCode); 					
    			}
    		}
    	} catch (Exception ex) {
    		LogUtils.error(this.context, "InstalledAppsMgr.getSystemInfoForAppUid", ex);
    		desc = null;
    	}

    	return desc;
    }
    
    private String getAppLabelCacheKey(String appPackageName) {
    	return String.format("app.label.%s", appPackageName);
    }

	private boolean appSupportsUsageCounting(int appUid) {
		boolean appSupportsUsageCounting = false;
		
		switch (appUid) {
		case USB_TETHERING_UID:
		case BLUETOOTH_TETHERING_UID:
		case WIFI_TETHERING_UID:
		case MEDIA_SERVER_UID:
			appSupportsUsageCounting = true;
			break;
			
		default:
			appSupportsUsageCounting = hasInternetAccessPermission(appUid);
		}
		
		return appSupportsUsageCounting;
	}
	
	private boolean hasInternetAccessPermission(int appUid) {
		boolean hasInternetAccessPermission = false;
		
		// Let's see if the application has the INTERNET permission
		String[] packageNames = pkgManager.getPackagesForUid(appUid);
		// One package under the uid holding INTERNET is enough. A uid with no packages reports
		// false.
		if (packageNames != null) {
			for (String packageName : packageNames) {
				if (PackageManager.PERMISSION_GRANTED == pkgManager.checkPermission(
		                Manifest.permission.INTERNET, packageName)) {
		        	hasInternetAccessPermission = true;
		        	break;
		        }
			}		
		} else {
	    	Log.w(TAG, String.format("appSupportsUsageCounting: No known packages with uid=%d => return false", appUid));
		}
		
		return hasInternetAccessPermission;
	}


	private synchronized SparseArray<AppDesc> getInstalledApplicationsMap() {
		// Built only once. The method's own monitor and appMapLock are both held while the scan
		// runs. The constructor calls this first, so installedAppsMap is never null once an
		// instance exists, and the public readers rely on that.
		if (this.installedAppsMap == null) {  // not already built
			synchronized(this.appMapLock) {
				SparseArray<AppDesc> appMap = new SparseArray<AppDesc>();
				
				SharedPreferences.Editor editor = cacheStorage.edit();
				
				for (ApplicationInfo appInfo : pkgManager.getInstalledApplications(0)) {
					String appLabel = null;
					String appPackageName = null;
					String appVersionName = null;
					int appVersionCode = 0;
					int appUid = appInfo.uid;
					
		            // Do we already have info on this application?
	                AppDesc previousAppInfo = appMap.get(appUid);
	                
	                // Load information from the application
		            boolean isAndroidSystemApp = (appUid == ANDROID_SYSTEM_UID);
					if (isAndroidSystemApp) {
						// The Android system app is a specific case: several applications share the same uid
						// => label it as "Android System" and don't list them separately
		            	appLabel = ANDROID_SYSTEM_LABELS;
		            	appPackageName = ANDROID_SYSTEM_PACKAGE_NAME;
					} else {
						// Ignore applications that can't access the Internet: they don't have network traffic at all.
						// Note: this has to be done after checking if it's the Android system app (uid = 1000)
						if (hasInternetAccessPermission(appUid) == false) {
							continue;
						}
						
			    		// App label: not always easy to find, avoid getApplicationLabel() if it's already in the cache
						appLabel = null;
						appPackageName = appInfo.packageName;
						
            			// For example, package "com.example.app" gives key
            			// "app.label.com.example.app". A cached label is reused on later runs, and
            			// this scan never rewrites it.
            			String labelCacheKey = getAppLabelCacheKey(appPackageName);
            			appLabel = cacheStorage.getString(labelCacheKey, null);
            			if (appLabel == null) {
            				appLabel = pkgManager.getApplicationLabel(appInfo).toString(); 
            				if (appLabel == null) {
            					Log.w(TAG, String.format("Application %s (uid=%d) has a null label => use package name instead", appPackageName, appUid));
            					appLabel = appPackageName;
            				}
            			
            				editor.putString(labelCacheKey, appLabel);
            			}
            			
            			try {
            				PackageInfo pkInfo = pkgManager.getPackageInfo(appPackageName, 0);
            				appVersionName = pkInfo.versionName;
            				appVersionCode = pkInfo.versionCode;
            			} catch (NameNotFoundException e) {
            				// Can't find application package info: ignore
            			}
					}
					
					if (Log.isLoggable(TAG, Log.DEBUG)) {
						Log.d(TAG, String.format("uid=%d appLabel=%s packageName=%s nameForUid=%s", 
								appUid, appLabel, appPackageName, pkgManager.getNameForUid(appInfo.uid)));
					}
					
					// The first package seen for a uid sets the entry's package name and version.
					// Later packages sharing that uid only add their label. Android system uid
					// entries are put again with the same fixed label instead, so they never get
					// extra labels.
					if (previousAppInfo != null && !isAndroidSystemApp) {
						// Several application can have the same uid (like Play and MediaPlayer) => in that case
						// we want to know all their labels, in order to find them more easily
						previousAppInfo.addLabel(appLabel);
					} else {
						appMap.put(appUid, new AppDesc(appUid, appPackageName, appLabel, appVersionName, appVersionCode));
					}
				}

				// Add pseudo applications (= applications we can't get the uid with a good level of certainty)
				appMap.put(MEDIA_SERVER_UID, new AppDesc(MEDIA_SERVER_UID, MEDIA_SERVER_PACKAGE_NAME, MEDIA_SERVER_LABELS, null, 0));
				editor.putString(getAppLabelCacheKey(MEDIA_SERVER_PACKAGE_NAME), MEDIA_SERVER_LABELS);
				
				appMap.put(USB_TETHERING_UID, new AppDesc(USB_TETHERING_UID, USB_TETHERING_PACKAGE_NAME, USB_TETHERING_LABELS, null, 0));
				editor.putString(getAppLabelCacheKey(USB_TETHERING_PACKAGE_NAME), USB_TETHERING_LABELS);
				
				appMap.put(BLUETOOTH_TETHERING_UID, new AppDesc(BLUETOOTH_TETHERING_UID, BLUETOOTH_TETHERING_PACKAGE_NAME, BLUETOOTH_TETHERING_LABELS, null, 0));
				editor.putString(getAppLabelCacheKey(BLUETOOTH_TETHERING_PACKAGE_NAME), BLUETOOTH_TETHERING_LABELS);
				
				appMap.put(WIFI_TETHERING_UID, new AppDesc(WIFI_TETHERING_UID, WIFI_TETHERING_PACKAGE_NAME, WIFI_TETHERING_LABELS, null, 0));
				editor.putString(getAppLabelCacheKey(WIFI_TETHERING_PACKAGE_NAME), WIFI_TETHERING_LABELS);
				
				// One commit covers the new labels of the scan and the four pseudo-app labels.
				editor.commit();
	            
	            this.installedAppsMap = appMap;
	            // The field must be assigned first, because refreshInstalledAppsList reads
	            // installedAppsMap.
	            refreshInstalledAppsList();
			}
		}
		
		return this.installedAppsMap;
	}

	private synchronized boolean onAppInstalled(int appUid, String appPackageName, String appLabels, boolean replacing, boolean appMovedFromSdCard) {
		boolean success = false;

		// Only pseudo-app uids and uids with at least one package holding INTERNET are registered.
		// Others are ignored and false is returned.
		if (appSupportsUsageCounting(appUid) == false) {
			// Apps that don't support usage counting are not registered
		} else {
			// Several applications have the same uid in Android (like the 3 Google applications), so let's choose
			// a solution here that will be able to manage both cases
			boolean alreadyRegistered = isAppInstalled(appUid);

			// These checks only log. In every case the new AppDesc is put below, replacing any
			// existing entry for the uid.
			if (replacing) {
				if (alreadyRegistered == false) {
					Log.w(TAG, String.format("onAppInstalled(replacing=true): app (uid=%d, packageName=%s, labels=%s) not registered => created", appUid, appPackageName, appLabels));  // should be an assert
				}
			} else {
				if (alreadyRegistered == true) {
					Log.w(TAG, String.format("onAppInstalled(replacing=false): app (uid=%d, packageName=%s, labels=%s) already registered (probably moved between SD card and memory)", appUid, appPackageName, appLabels));
				}
			}

            // Create application object
			String versionName = null;
			int versionCode = 0;
			try {
				// Version info is re-read from this single package name, which for a shared uid is
				// the last one getSystemInfoForAppUid saw.
				PackageInfo pkInfo = pkgManager.getPackageInfo(appPackageName, 0);
				versionName = pkInfo.versionName;
				versionCode = pkInfo.versionCode;
			} catch (NameNotFoundException e) {
				// Can't find application package info: ignore
			}
			
        	AppDesc appDesc = new AppDesc(appUid, appPackageName, appLabels, versionName, versionCode);
			
            // Add application to list and notify listeners
            registerApp(appDesc, replacing, appMovedFromSdCard);

            success = true;
		}

		return success;
	}

	private synchronized boolean onAppUninstalled(int appUid, boolean replacing) {
		boolean alreadyRegistered = isAppInstalled(appUid);
		
		if (replacing) {
			if (alreadyRegistered == false) {
				Log.w(TAG, String.format("onAppUninstalled(replacing=true): app (uid=%d) not registered => ignore", appUid));  // should be an assert
			}
		} else {
			if (alreadyRegistered == false) {
				Log.w(TAG, String.format("onAppUninstalled(replacing=false): app (uid=%d) not registered => ignore", appUid));
			} else {
				unregisterApp(appUid);
			}
		}

		// Returns whether the uid was registered, even when replacing=true and nothing was
		// removed.
		return alreadyRegistered;
	}
	
	private void registerApp(final AppDesc app, boolean replacing, boolean appMovedFromSdCard) {
		// Add app to list
		synchronized (this.appMapLock) {
			this.installedAppsMap.put(app.uid, app);
			refreshInstalledAppsList();
		}
		
		// Notify listeners
		synchronized (this.listeners) {
			boolean requestsPurge = false;

			// The for-each must not remove entries, or it would throw
			// ConcurrentModificationException. Dead references are only flagged here and purged
			// after the loop. The monitor is reentrant, so purgeListeners can take it again.
			for (WeakReference<AppInstallListener> wrListener : this.listeners) {
				AppInstallListener listener = wrListener.get();
				if (listener == null) {
					requestsPurge = true;
				} else {
					// Each listener is isolated, so one throwing does not stop the others from
					// being notified. Callbacks run while this thread holds the listeners monitor.
					try {
						listener.onAppRegistered(app, replacing, appMovedFromSdCard);
					} catch (Exception e) {
						// The app has probably been destroyed => ignore
 	if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Unable to invoke listener's onAppRegistered() => ignored.");									
	}
				}
			}

			if (requestsPurge) {
				purgeListeners();
			}
		}
	}
	
	private void unregisterApp(final int appUid) {
		// Remove app from list
		synchronized (this.appMapLock) {
			this.installedAppsMap.remove(appUid);
			refreshInstalledAppsList();
		}
		
		// Notify listeners
		synchronized (this.listeners) {
			boolean requestsPurge = false;

			for (WeakReference<AppInstallListener> wrListener : this.listeners) {
				AppInstallListener listener = wrListener.get();
				if (listener == null) {
					requestsPurge = true;
				} else {
					try {
						listener.onAppUnregistered(appUid);
					} catch (Exception e) {
						// The app has probably been destroyed => ignore
 	if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Unable to invoke listener's onAppUnregistered() => ignored.");									
	}
				}
			}

			if (requestsPurge) {
				purgeListeners();
			}
		}
	}

	// Nothing to do on settings change
	public void onSettingsChanged() {
	}
	
	// Rebuilds installedAppsList from installedAppsMap
	private void refreshInstalledAppsList() {
		synchronized(this.appMapLock) {
			this.installedAppsList = new ArrayList<AppDesc>();
			for (int i = 0; i < this.installedAppsMap.size(); i++) {
				this.installedAppsList.add(this.installedAppsMap.get(this.installedAppsMap.keyAt(i)));
			}
		}
	}
}
