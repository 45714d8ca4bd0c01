/*
 * Wraps Android APIs whose presence differs across platform levels or which are not public, so
 * callers need not check the level themselves. Static initializers look up methods by reflection
 * once, when the class loads, and keep them in static fields; each wrapper then invokes the stored
 * method if it was found, and otherwise falls back to an older API or throws a
 * G3WatchdogException. Mobile data on/off and tethered-interface queries go through hidden
 * ConnectivityManager methods, and whether the data switch can be used is tested by reading the
 * current state and writing it back unchanged. UI helpers ignore reflection failures or fall back
 * to a text label, while the service and connectivity wrappers rethrow through methodNotAvailable
 * and methodInvocationFailed.
 */
package com.daltario.datausage.compatibility;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.daltario.datausage.Constants;
import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class provides access to compatibility-related functions. It is used
 * to get around possible compatibility issues that use of the functions below
 * on older API versions present.
 */
public class Compat {
	private static final String TAG = "3gw." + Compat.class.getSimpleName();
	/**
	 * Read once at class load and used for the alarm and ConnectivityManager branches;
	 * getMobileDataEnabledSettingState compares Constants.androidSdkLevel instead.
	 */
	private static final int apiLevel = Build.VERSION.SDK_INT;


	//-----------------------------------------------------------------------------------------
	// :: UI API
	//-----------------------------------------------------------------------------------------

	/**
	 * Set divider Drawable
	 */
	public static void setTabWidgetDividerDrawable(TabWidget tabWidget, int resId) {
	    // Any exception, including a missing method, is ignored, so the widget keeps its default
	    // dividers; showing dividers only between tabs is requested only from Honeycomb on.
	    try {
	    	Class<?> tabWidgetClass = Class.forName("android.widget.TabWidget");
	    	Method method = tabWidgetClass.getMethod("setDividerDrawable", int.class);
	    	method.invoke(tabWidget, resId);

	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        	method = tabWidgetClass.getMethod("setShowDividers", int.class);
	        	method.invoke(tabWidget, TabWidget.SHOW_DIVIDER_MIDDLE);
	        }
	    }
	    catch (Exception e) {}
	}

	/**
	 * Set indicator to the customised tab view when possible, otherwise fall back to the text label.
	 */
	public static void setTabSpecIndicator(TabHost.TabSpec tabSpec, View v, String indicatorTxt) {
	    try {
	    	// A nested class is named with '$' for Class.forName.
	    	Class<?> tabSpecClass = Class.forName("android.widget.TabHost$TabSpec");
	    	Method method = tabSpecClass.getMethod("setIndicator", View.class);
	    	method.invoke(tabSpec, v);
	    }
	    catch (Exception e) {
	    	// Reached when setIndicator(View) can't be found or invoked, so the tab still gets a
	    	// text label.
	    	tabSpec.setIndicator(indicatorTxt);
	    }
	}

	//-----------------------------------------------------------------------------------------
	// :: Services
	//-----------------------------------------------------------------------------------------

	@SuppressLint("NewApi")
	public static void setExactAlarmAndAllowWhileIdle(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent operation) {
		// Since Android 6.0, an exact alarm must use setExactAndAllowWhileIdle().
		if (apiLevel >= Build.VERSION_CODES.M) {
			// On failure a warning is logged, if that level is loggable, and control falls through
			// to setExact or set below.
			try {
				Class<?> alarmManagerClass = Class.forName("android.app.AlarmManager");
				Method method = alarmManagerClass.getMethod("setExactAndAllowWhileIdle", int.class, long.class, PendingIntent.class);
				method.invoke(alarmManager, type, triggerAtMillis, operation);
				// Returning here keeps the fallback below from setting a second alarm.
				return;
			}
			catch (Exception e) {
				if (Log.isLoggable(TAG, Log.WARN)) {
					Log.w(TAG, String.format("setExactAndAllowWhileIdle error: %s", e));
				}
			}
		}

		// setExact is used from KitKat on; older levels only have set.
		if (apiLevel >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(type, triggerAtMillis, operation);
		}
		else {
			alarmManager.set(type, triggerAtMillis, operation);
		}
	}

	// Methods startForeground() and stopForeground().
	private static Method mStartForeground;
	private static Method mStopForeground;
	// Older method setForeground().
	private static Method mSetForeground;

	static {
		Class<?> serviceBaseClass = null;
		// serviceBaseClass stays null only if the class lookup fails, which also skips the
		// setForeground lookup below.
		try {
			serviceBaseClass = Class.forName("android.app.Service");
			mStartForeground = serviceBaseClass.getMethod("startForeground", new Class[] { Integer.TYPE, Notification.class });
			// If either lookup fails, both fields are nulled, so startForeground and
			// stopForeground always take the same path.
			mStopForeground = serviceBaseClass.getMethod("stopForeground", new Class[] { Boolean.TYPE });
		}
		catch (Exception e) {
			// Running on an older platform.
			mStartForeground = mStopForeground = null;
		}

		mSetForeground = null;
		if (serviceBaseClass != null) {
			try {
				// Looked up even when startForeground was found; the wrappers prefer the newer
				// methods and use this one only when those are null.
				mSetForeground = serviceBaseClass.getMethod("setForeground", new Class[] { Boolean.TYPE });
		    }
		    catch (Exception e) {
				// Method not available on this platform.
		    }
		}
	}

	/**
	 * This is a wrapper around the new startForeground method, using the older
	 * APIs if it is not available.
	 */
	public static void startForeground(Context context, Service service, int id, Notification notification) {
		// The older path sets the foreground flag and posts the notification under id itself, so
		// stopForeground can cancel that same id. With no method available nothing happens; any
		// reflection error is wrapped in G3WatchdogException.
		try {
			if (mStartForeground != null) {
				mStartForeground.invoke(service, Integer.valueOf(id), notification);
			}
			else if (mSetForeground != null) {
				mSetForeground.invoke(service, Boolean.valueOf(true));
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(id, notification);
			}
		}
		catch (Exception e) {
			throw new G3WatchdogException(TAG, "Invocation of method startForeground failed: %s", e);
		}
	}

	/**
	 * This is a wrapper around the new stopForeground method, using the older
	 * APIs if it is not available.
	 */
	public static void stopForeground(Context context, Service service, int id) {
		// Mirrors startForeground: stopForeground(true) also removes the notification, while the
		// older path cancels notification id and then clears the foreground flag.
		try {
			if (mStopForeground != null) {
				mStopForeground.invoke(service, Boolean.TRUE);
			}
			else if (mSetForeground != null) {
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(id);
				mSetForeground.invoke(service, Boolean.valueOf(false));
			}
		}
		catch (Exception e) {
			throw new G3WatchdogException(TAG, "Invocation of method stopForeground failed: %s", e);
		}
	}

	private static Method mGetTetheredIfaces = null;

	/**
	 * Returns null instead of throwing when the method is absent, logging at INFO level; only
	 * NoSuchMethodException is caught here.
	 */
	private static Method getMethod(Class<?> targetCls, String methodName, Class<?>... parametersTypes) {
		Method gettedMethod = null;
		try {
			gettedMethod = targetCls.getMethod(methodName, parametersTypes);
		}
		catch(NoSuchMethodException e) {
			if (Log.isLoggable(TAG, Log.INFO)) {
				Log.i(TAG, String.format("Can't get method %s.%s(%s): %s", targetCls.getSimpleName(), methodName, Util.objArrayToString(parametersTypes), e));
			}
		}
		return gettedMethod;
	}

	private static Method mGetMobileDataEnabled = null;
	private static Method mSetMobileDataEnabled = null;
	private static Method mSetMobileDataEnabledCM11 = null;

	/**
	 * Result of probing the mobile data switch: a status and, for failures, a message meant for
	 * display.
	 */
	public static class DisableMobileDataMethodsAvailability {
		public enum Status {
			UNDETERMINED,
			OK,
			NOK_NOT_AVAILABLE,
			NOK_NEED_WRITE_SECURE_SETTINGS,
			NOK_NOT_ROOTED,
			NOK_ROOT_NOT_GRANTED,
			NOK_DISABLER_NOT_INSTALLED,
			NOK_OTHER
		}

		public Status status;
		public String errorMsg;

		public DisableMobileDataMethodsAvailability(Status status) {
			this(status, null);
		}
		public DisableMobileDataMethodsAvailability(Status status, String errorMsg) {
			this.status = status;
			this.errorMsg = errorMsg;
		}
	}

	static {
		Class<?> connectivityManagerClass = null;
		// On failure the error is logged and every ConnectivityManager method field stays null, so
		// the wrappers report the function as not available.
		try {
			connectivityManagerClass = Class.forName("android.net.ConnectivityManager");
		}
		catch(Exception e) {
			Log.e(TAG, (String.format("Error %s: %s", e.getClass().getName(), e)));
		}

		if (connectivityManagerClass != null) {
			// The getter and setter for mobile data are looked up only from Gingerbread on.
			if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {
				mGetMobileDataEnabled = getMethod(connectivityManagerClass, "getMobileDataEnabled");
				mSetMobileDataEnabled = getMethod(connectivityManagerClass, "setMobileDataEnabled", boolean.class);
				// Fallback variant also taking the calling package name
				if (mSetMobileDataEnabled == null) {
					// This variant takes the calling package name before the flag, matching how it
					// is invoked below.
					mSetMobileDataEnabledCM11 = getMethod(connectivityManagerClass, "setMobileDataEnabled", String.class, boolean.class);
				}
			}

			// Looked up at any API level, unlike the mobile data methods.
			mGetTetheredIfaces = getMethod(connectivityManagerClass, "getTetheredIfaces");
		}
	}

	/**
	 * Only for system applications or if WRITE_SECURE_SETTINGS has been granted to the app
	 * like by the USB DEBUGGING adb connection:
	 * adb shell pm grant com.daltario.intelligenttrafficmonitoring android.permission.WRITE_SECURE_SETTINGS
	 */
	public static DisableMobileDataMethodsAvailability getDisableMobileDataMethodsAvailability(Context context) {
		DisableMobileDataMethodsAvailability.Status status;
		String errorMsg;
		// Unavailable when the getter is missing or both setter variants are missing.
		if ((mGetMobileDataEnabled == null) || ((mSetMobileDataEnabled == null) && (mSetMobileDataEnabledCM11 == null))) {
				status = DisableMobileDataMethodsAvailability.Status.NOK_NOT_AVAILABLE;
				errorMsg = "Function not available on your device or Android version";
		}
		else {
			// check if disabled has permission to run
			ConnectivityManager cm = getConnectivityManager(context);
			try {
				// The probe reads the current state and writes the same value back, so the setting
				// is left unchanged while the permission check runs; for example, if data is on,
				// the setter is called with true.
				boolean enabled = (Boolean)mGetMobileDataEnabled.invoke(cm);
				if (mSetMobileDataEnabled != null) {
					mSetMobileDataEnabled.invoke(cm, enabled);
				}
				else { // mSetMobileDataEnabledCM11 != null
					mSetMobileDataEnabledCM11.invoke(cm, context.getPackageName(), enabled);
				}
				status = DisableMobileDataMethodsAvailability.Status.OK;
				errorMsg = null;
			}
			catch(Throwable t) {
				// Reflection wraps what the target throws in InvocationTargetException; unwrapping
				// lets the real exception be inspected.
				if (t instanceof InvocationTargetException) {
					t = ((InvocationTargetException)t).getTargetException();
				}
				// A missing permission is recognized only by a SecurityException carrying this
				// text; any other failure becomes NOK_OTHER with its message.
				if (t instanceof SecurityException && t.getMessage().contains("requires android.permission.WRITE_SECURE_SETTINGS")) {
					status = DisableMobileDataMethodsAvailability.Status.NOK_NEED_WRITE_SECURE_SETTINGS;
					errorMsg = "requires android.permission.WRITE_SECURE_SETTINGS";
				}
				else {
					status = DisableMobileDataMethodsAvailability.Status.NOK_OTHER;
					errorMsg = t.getMessage();
				}
			}
		}

		return new DisableMobileDataMethodsAvailability(status, errorMsg);
	}

	/**
	 * Only for system applications or if WRITE_SECURE_SETTINGS has been granted to the app
	 * like by the USB DEBUGGING adb connection:
	 * adb shell pm grant com.daltario.intelligenttrafficmonitoring android.permission.WRITE_SECURE_SETTINGS
	 */
	public static boolean areDisableMobileDataMethodsAvailable(Context context) {
		// Runs the full probe on every call, including the write-back.
		return (getDisableMobileDataMethodsAvailability(context).status == DisableMobileDataMethodsAvailability.Status.OK);
	}

	/**
	 * This is a wrapper around the getMobileDataEnabled method, throwing
	 * a G3WatchdogException if it is not available.
	 */
	@SuppressWarnings("unused")
	public static boolean getMobileDataEnabled(Context context) {
		try {
			if (mGetMobileDataEnabled != null) {
				return (Boolean)mGetMobileDataEnabled.invoke(getConnectivityManager(context));
			}
			else {
				methodNotAvailable("getMobileDataEnabled");
			}
		}
		catch(Exception e) {
			methodInvocationFailed("getMobileDataEnabled", e);
		}

        return false;
    }

	/**
	 * This is a wrapper around the setMobileDataEnabled method, throwing
	 * a G3WatchdogException if it is not available.
	 */
	public static void setMobileDataEnabled(Context context, boolean enabled) {
		try {
			ConnectivityManager cm = getConnectivityManager(context);
			// The one-argument setter is preferred; the variant with the package name is used only
			// when it was not found.
			if (mSetMobileDataEnabled != null) {
				mSetMobileDataEnabled.invoke(cm, enabled);
			}
			else if (mSetMobileDataEnabledCM11 != null) {
				mSetMobileDataEnabledCM11.invoke(cm, context.getPackageName(), enabled);
			}
			else {
				methodNotAvailable("setMobileDataEnabled");
			}
		}
		catch(Exception e) {
			methodInvocationFailed("setMobileDataEnabled", e);
		}
	}

	/**
	 * True only means the lookup succeeded at load; invocation can still fail.
	 */
	public static boolean isGetTetheredIfacesMethodAvailable() {
		return (mGetTetheredIfaces != null);
	}

    /**
     * This is a wrapper around the getTetheredIfaces method, throwing
     * a G3WatchdogException if it is not available.
     */
    public static String[] getTetheredIfaces(Context context) {
		try {
			if (mGetTetheredIfaces != null) {
				return (String[])mGetTetheredIfaces.invoke(getConnectivityManager(context));
			}
			methodNotAvailable("getTetheredIfaces");
		}
		catch(Exception e) {
			methodInvocationFailed("getTetheredIfaces", e);
		}
		// The error helpers always throw, so this return only exists because they are declared
		// void.
		return null;
    }

   	private static Method settingsClassGetIntMethod = null;
   	private static Method getDataEnabledMethod = null;

    /**
     * Returns null when the state can't be read. Before Lollipop the "mobile_data" integer setting
     * is read, from Settings.Secure before Jelly Bean MR1 and Settings.Global afterwards; from
     * Lollipop on, TelephonyManager.getDataEnabled is called by reflection.
     */
    public static Boolean getMobileDataEnabledSettingState(Context context) {
    	Boolean state = null;

	    if (Constants.androidSdkLevel < Build.VERSION_CODES.LOLLIPOP) {
			try {
				// The looked-up method is cached in a static field, so reflection runs only on the
				// first call.
				if (settingsClassGetIntMethod == null) {
					Class<?> settingsClass;
					if (Constants.androidSdkLevel < Build.VERSION_CODES.JELLY_BEAN_MR1) {
						settingsClass = Class.forName("android.provider.Settings$Secure");
					}
					else {
						settingsClass = Class.forName("android.provider.Settings$Global");
					}
					settingsClassGetIntMethod = settingsClass.getMethod("getInt", ContentResolver.class, String.class);
				}
				// The target is null because getInt is static.
				int mobile_data_state = (Integer)settingsClassGetIntMethod.invoke(null, context.getContentResolver(),  "mobile_data");
				// Only 1 counts as enabled; 0 or any other value gives false.
				state = (mobile_data_state == 1);
			}
			catch(Exception e) {
				Log.e(TAG, String.format("Can't get mobile network state using the ContentResolver: %s", e));
			}
	    }
	    else {
	        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	        try {
				if (getDataEnabledMethod == null) {
					Class<?> telephonyManagerClass = Class.forName("android.telephony.TelephonyManager");
					getDataEnabledMethod = telephonyManagerClass.getMethod("getDataEnabled");
				}
	            state = (Boolean)getDataEnabledMethod.invoke(tm);
	        }
	        catch(Exception e) {
				Log.e(TAG, String.format("Can't get mobile network state using TelephonyManager: %s", e));
	        }
	    }
	    return state;
    }

	private static Boolean mOnCyanogen = null;
    public static boolean isCyanogen(Context context) {
        // Computed on the first call and cached; true when the kernel version property or build
        // host contains the marker string, or the package manager reports the marker feature.
        if (mOnCyanogen == null) {
            mOnCyanogen = System.getProperty("os.version").contains("cyanogenmod") ||
                    Build.HOST.contains("cyanogenmod") ||
                  context.getPackageManager().hasSystemFeature("com.cyanogenmod.android");
        }
        return mOnCyanogen;
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
    	return (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

	//-----------------------------------------------------------------------------------------
	// :: Error helpers
	//-----------------------------------------------------------------------------------------

	public static void methodNotAvailable(String methodName) throws G3WatchdogException {
		// Always throws; declared void, so callers need a return after it.
		throw new G3WatchdogException(TAG, "%s method is not available in this version of Android", methodName); 
	}
	public static void methodInvocationFailed(String methodName, Throwable e) throws G3WatchdogException {
		// Unwrapping makes the message report the target's own exception rather than the
		// reflection wrapper.
		if (e instanceof InvocationTargetException) {
			e = ((InvocationTargetException)e).getTargetException();
		}
		throw new G3WatchdogException(TAG, "Dynamic invocation of method %s failed: %s", methodName, e);
	}
}
