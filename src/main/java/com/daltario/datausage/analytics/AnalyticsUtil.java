/*
 * Holds the application context and its TelephonyManager in a process-wide singleton and answers
 * three questions from them, each falling back step by step and trimming the text it returns. The
 * install id is kept in shared preferences and created on demand. The carrier comes from the
 * current network, then from the SIM. The country comes from the network, then the SIM, and
 * finally the default locale.
 */
package com.daltario.datausage.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.daltario.datausage.error.G3WatchdogException;

import java.util.Locale;
import java.util.UUID;

/**
 * Facts about this install and its network that day data records: the install id, the carrier
 * and the country. No getter returns null, since DayData escapes the values for CSV.
 */
public class AnalyticsUtil {
	private static final String TAG = "3gw.AnalyticsUtil";

	/**
	 * The install id lives in the "SETTINGS" preferences under "installId", where LogUtils reads it.
	 */
	private static final String SETTINGS_STORE_ID = "SETTINGS";
	private static final String K_INSTALL_ID = "installId";

	private static AnalyticsUtil singleton = null;

	private Context context;
	private TelephonyManager telephonyManager;

	/**
	 * Later calls return the existing instance and ignore their context.
	 */
	public static synchronized AnalyticsUtil createOrGetInstance(Context context) {
		if (singleton == null)
			singleton = new AnalyticsUtil(context);
		return singleton;
	}

	public static synchronized AnalyticsUtil getInstance() {
		if (singleton == null)
			throw new G3WatchdogException(TAG, "Can't get AnalyticsUtil singleton: not created yet.");
		return singleton;
	}

	private AnalyticsUtil(Context context) {
		this.context = context.getApplicationContext();
		// If getSystemService gave null, each telephony call below throws inside its try, and the
		// getter falls back.
		telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * @param createIfNone if true and no id is stored yet, a random one is created and stored
	 * @return the id of this install, "" if none is stored and none was created
	 */
	public synchronized String getInstallUuid(boolean createIfNone) {
		// Runs under the instance lock, so two concurrent first calls can't create two different
		// ids.
		SharedPreferences storage = context.getSharedPreferences(SETTINGS_STORE_ID, Context.MODE_PRIVATE);
		String installId = storage.getString(K_INSTALL_ID, null);
		if (installId == null && createIfNone) {
			installId = UUID.randomUUID().toString();
			// commit() writes synchronously, so the id is stored before it is returned.
			storage.edit().putString(K_INSTALL_ID, installId).commit();
		}
		return (installId != null) ? installId : "";
	}

	/**
	 * @return the name of the operator of the current network, else of the SIM, "" if unknown
	 */
	public String getCarrierName() {
		String carrier = null;
		try {
			carrier = telephonyManager.getNetworkOperatorName();
			// A blank network name counts as missing, so the SIM's name is tried.
			if (carrier == null || carrier.trim().length() == 0)
				carrier = telephonyManager.getSimOperatorName();
		} catch (Exception e) {
			if (Log.isLoggable(TAG, Log.DEBUG))
				Log.d(TAG, String.format("Can't get carrier name: %s", e));
		}
		return (carrier != null) ? carrier.trim() : "";
	}

	/**
	 * @return the lower-case ISO 3166 code of the country of the current network, else of the SIM,
	 *         else of the default locale ("" if none)
	 */
	public String getCountryCode() {
		String country = null;
		try {
			country = telephonyManager.getNetworkCountryIso();
			if (country == null || country.trim().length() == 0)
				country = telephonyManager.getSimCountryIso();
		} catch (Exception e) {
			if (Log.isLoggable(TAG, Log.DEBUG))
				Log.d(TAG, String.format("Can't get country code: %s", e));
		}
		// Also reached when telephony threw, so the locale is the last resort after every failure.
		if (country == null || country.trim().length() == 0)
			country = Locale.getDefault().getCountry();
		// Locale.US keeps lower-casing independent of the device language; for example "FR"
		// becomes "fr".
		return (country != null) ? country.trim().toLowerCase(Locale.US) : "";
	}
}
