/*
 * Holds one day's network usage record for a device: byte counters split into mobile 4G, mobile
 * non-4G, roaming and Wi-Fi, device and carrier details, and an optional per-app map keyed by uid.
 * One constructor builds a fresh record from the current device state and installed apps. Two
 * others rebuild a record from tab-separated text or from a JSON object, and each first rejects
 * any format version newer than the one this class writes. toJSONObject, toJSON and toCSV
 * serialize the record, and deepCopy clones it along with its per-app entries. Those four methods
 * are synchronized on the instance, while the fields are public and the constructors and carrier
 * registration take no lock.
 */
package com.daltario.datausage.analytics;

import android.content.Context;
import android.os.Build;
import android.util.SparseArray;

import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.report.AppUsageUpdater;
import com.daltario.datausage.settings.SettingsMgr;
import com.daltario.datausage.usage.byapp.InstalledAppsMgr;
import com.daltario.datausage.util.LineSplitter;
import com.daltario.datausage.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cloneable lets deepCopy start from super.clone(), which copies every field shallowly before the
 * app map is rebuilt.
 */
public class DayData implements Cloneable {
    /**
     * Stored by ordinal in both JSON and CSV, so reordering or inserting constants changes how
     * saved records are read back; UNDETERMINED is ordinal 0, which the JSON reader uses when the
     * key is absent.
     */
    public enum AppSessionInfoMethod {
        UNDETERMINED,
        UNDETERMINED_USE_PRE_LOLLIPOP,
        PRE_LOLLIPOP,
        USAGE_STATS_NO_PERM,
        USAGE_STATS_PERM
    }

    public static final char CSV_SEPAR = '\t';
    /**
     * Joins the carrier list into one CSV field; carriersFromString splits on it again.
     */
    private static final char CARRIERS_CSV_SEPAR = '|';
    /**
     * Precompiled tab pattern used by registerCarrier to split a carrier string holding several
     * names.
     */
    private static final Pattern RE_CSV_SEPAR = Pattern.compile(String.valueOf(CSV_SEPAR));
    public static final String EOL = "\n";
    private static final String TAG = "3gw." + DayData.class.getSimpleName();

    /**
     * Every deserializing constructor resets this to CURRENT_FORMAT_VERSION once parsing succeeds,
     * so a record read from an older format is always written back in the current one.
     */
    public String formatVersion = CURRENT_FORMAT_VERSION;
    public Calendar date;
    public String installId;
    public String androidVersion;
    public String deviceModel;
    public String deviceManufacturer;
    public String deviceBrand;
    public List<String> carriers;
    public String countryCode;
    public long mobile4gRxBytes, mobile4gTxBytes, mobileNon4gRxBytes, mobileNon4gTxBytes;
    public long roamingRxBytes, roamingTxBytes;
    public long wifiRxBytes, wifiTxBytes;
    /**
     * Set to UPDATE_CNT_UNDETERMINED (-1) when the source data predates this field.
     */
    public int updateCnt;
    public boolean appSessionInfoValid;
    public AppSessionInfoMethod appSessionInfoMethod;
    public int appSessionUpdateCnt;
    public long lastProcessedAppStatsEventTimeMs; // hasta qué punto se han leído los app stats
    public String g3wVersion;
    public String hostPackageName;
    /**
     * Null when per-app counting is unavailable, when the CSV text has no app lines, or when the
     * JSON value is null.
     */
    public SparseArray<AppDayData> appReportMap; // key: app uid

    // Versión del formato de serialización que escribe esta aplicación
    private static final String CURRENT_FORMAT_VERSION = "5.3.8";

    // Constantes usadas para (de)serialización en formato JSON
    private static final String K_FORMAT_VERSION = "formatVersion";
    /**
     * K_HOURS_FROM_UTC holds the date's raw time zone offset in whole hours.
     */
    private static final String K_DATE = "date";
    private static final String K_HOURS_FROM_UTC = "hoursFromUTC";
    private static final String K_INSTALL_ID = "installId";
    private static final String K_ANDROID_VERSION = "androidVersion";
    private static final String K_DEVICE_MODEL = "deviceModel";
    private static final String K_DEVICE_MANUFACTURER = "deviceManufacturer";
    private static final String K_DEVICE_BRAND = "deviceBrand";
    private static final String K_CARRIERS = "carriers";
    private static final String K_COUNTRY_CODE = "countryCode";
    private static final String K_MOBILE_4G_RX_BYTES = "mobile4gRxBytes";
    private static final String K_MOBILE_4G_TX_BYTES = "mobile4gTxBytes";
    private static final String K_MOBILE_NON_4G_RX_BYTES = "mobileNon4gRxBytes";
    private static final String K_MOBILE_NON_4G_TX_BYTES = "mobileNon4gTxBytes";
    private static final String K_ROAMING_RX_BYTES = "roamingRxBytes";
    private static final String K_ROAMING_TX_BYTES = "roamingTxBytes";
    private static final String K_WIFI_RX_BYTES = "wifiRxBytes";
    private static final String K_WIFI_TX_BYTES = "wifiTxBytes";
    private static final String K_UPDATE_CNT = "updateCnt";
    private static final String K_APP_SESSION_INFO_VALID = "appSessionInfoValid";
    private static final String K_LAST_PROCESSED_APP_STATS_EVENT_TIME_MS = "lastProcessedAppStatsEventTimeMs";
    private static final String K_APP_SESSION_INFO_METHOD = "appSessionInfoMethod";
    private static final String K_APP_SESSION_UPDATE_CNT = "appSessionUpdateCnt";
    private static final String K_3GW_VERSION = "3gwVersion";
    private static final String K_HOST_PACKAGE_NAME = "hostPackageName";
    private static final String K_APP_REPORT_MAP = "appReportMap";

    /**
     * Marker for counters that the source format did not carry, kept apart from a real count of 0.
     */
    private static final int UPDATE_CNT_UNDETERMINED = -1;

    /**
     * Zero means no app stats events have been processed yet for this day.
     */
    private static final long DEFAULT_LAST_PROCESSED_APP_STATS_EVENT_TIME_MS = 0;

    /**
     * Stores the given Calendar itself as date. Starts all byte counters at zero and takes device,
     * carrier and country details from the current environment.
     */
    public DayData(Context context, Calendar dayDateAt00h00) {
        date = dayDateAt00h00;
        // au comes from createOrGetInstance, so the carrier and country lookups below work even if
        // no instance existed before this call.
        AnalyticsUtil au = AnalyticsUtil.createOrGetInstance(context);
        installId = au.getInstallUuid(true);
		updateAndroidAnd3gwVersions(context);
        deviceModel = Build.MODEL;
        deviceManufacturer = Build.MANUFACTURER;
        deviceBrand = Build.BRAND;
        // Must be allocated before registerCarrier runs, because that method calls contains and
        // add on this list.
        carriers = new ArrayList<>();
        registerCarrier(au.getCarrierName()); // don't use registerCarrier() as AnalyticsUtil may not so far exist
        countryCode = au.getCountryCode();

        wifiTxBytes = 0;
        wifiRxBytes = 0;
        roamingTxBytes = 0;
        roamingRxBytes = 0;
        mobileNon4gTxBytes = 0;
        mobileNon4gRxBytes = 0;
        mobile4gTxBytes = 0;
        mobile4gRxBytes = 0;
        updateCnt = 0;
        // A new day records whether app usage stats are available at creation time.
        appSessionInfoValid = AppWatcher.areAppUsageStatsAvailable(context);
        appSessionInfoMethod = DayData.AppSessionInfoMethod.UNDETERMINED;
        appSessionUpdateCnt = 0;
        lastProcessedAppStatsEventTimeMs = DEFAULT_LAST_PROCESSED_APP_STATS_EVENT_TIME_MS;
        hostPackageName = context.getApplicationContext().getPackageName();

        if (!AppUsageUpdater.isAppDataUsageCountingPotentiallyAvailableOnThisDevice(context))
            appReportMap = null;
        else {
            appReportMap = new SparseArray<>();
            // Seeds one zeroed entry per installed app; SparseArray.put replaces on an equal key,
            // so if two apps share a uid only the last one listed is kept.
            for (InstalledAppsMgr.AppDesc appDesc : InstalledAppsMgr.getInstance().getInstalledAppsList()) {
                final int appUid = appDesc.uid;
                appReportMap.put(appUid,
                        new AppDayData(appUid, appDesc.packageName, appDesc.getPreferredLabel(), appDesc.versionName, appDesc.versionCode));
            }
        }
    } // DayData(context)

    /*
	 * Construye un objeto DayData a partir de una cadena CSV
	 */
    public DayData(Context context, String csvMultiLineString) {
		// Layout: the first significant line holds the global fields in a fixed order, and each
		// later significant line is parsed as one AppDayData.
		LineSplitter ls = new LineSplitter(csvMultiLineString, EOL);
        String line;
        // Crea el objeto DayData con sus infos globales (que está expresado en la primera línea no en blanco de la cadena CSV)
        try {
            // Null means the string has no significant line; this is rethrown as
            // G3WatchdogException with the whole input in the message.
            line = ls.getNextSignificantLine();
            if (line==null)
                throw new Exception("Can't find DayData global info in CSV string");
        } catch (Exception e1) {
            throw new G3WatchdogException(e1, G3WatchdogException.NO_LOG, "Can't deserialize DayData CSV string \"%s\"", csvMultiLineString);
        }

		try {
			// Fields are consumed in order through i; a line with too few fields throws
			// ArrayIndexOutOfBoundsException, which the catch below wraps.
			String[] fields = AppDayData.splitCsvString(line);

			int i=0;

			String formatVersion = AppDayData.unescapeCsvSepar(fields[i++]);
			// Checked before anything else is read, so a newer format fails early instead of being
			// misread field by field.
			checkFormatVersion(formatVersion, CURRENT_FORMAT_VERSION);

			String dateStr = AppDayData.unescapeCsvSepar(fields[i++]);
			int hoursFromUTC = Integer.valueOf(fields[i++]);
			TimeZone tz = TimeZone.getDefault();
			// Offset in ms is 3,600,000 times the stored hours; for example, 2 gives 7,200,000.
			// toCSV writes the offset back in whole hours.
			tz.setRawOffset(60*60*1000*hoursFromUTC);
			date = Util.parseIso8601DateTimeStringToCal(dateStr, tz);

			installId = AppDayData.unescapeCsvSepar(fields[i++]);
			androidVersion = AppDayData.unescapeCsvSepar(fields[i++]);
			deviceModel = AppDayData.unescapeCsvSepar(fields[i++]);
			deviceManufacturer = AppDayData.unescapeCsvSepar(fields[i++]);
			deviceBrand = AppDayData.unescapeCsvSepar(fields[i++]);
			// The field is unescaped first and then split on '|'; an empty field yields a
			// one-element list holding the empty string.
			carriers = carriersFromString(AppDayData.unescapeCsvSepar(fields[i++]), CARRIERS_CSV_SEPAR);
			countryCode = AppDayData.unescapeCsvSepar(fields[i++]);
			mobile4gRxBytes = Long.valueOf(fields[i++]);
			mobile4gTxBytes = Long.valueOf(fields[i++]);
			mobileNon4gRxBytes = Long.valueOf(fields[i++]);
			mobileNon4gTxBytes = Long.valueOf(fields[i++]);
			roamingRxBytes = Long.valueOf(fields[i++]);
			roamingTxBytes = Long.valueOf(fields[i++]);
			wifiRxBytes = Long.valueOf(fields[i++]);
			wifiTxBytes = Long.valueOf(fields[i++]);
			// Optional fields depend on the version string compared with String.compareTo:
			// updateCnt appears from 2.0, appSessionInfoValid from 3.0, and method, session count
			// and g3wVersion from 4.0; for example, "5.3.8".compareTo("2.0") is positive because
			// '5' > '2'.
			if (formatVersion.compareTo("2.0") < 0)
				updateCnt = UPDATE_CNT_UNDETERMINED;
			else
				updateCnt = Integer.valueOf(fields[i++]);
			if (formatVersion.compareTo("3.0") < 0) {
                // Formats before 3.0 carry no validity flag, so it falls back to whether usage
                // stats are available on this device now.
                appSessionInfoValid = AppWatcher.areAppUsageStatsAvailable(context);
                lastProcessedAppStatsEventTimeMs = DEFAULT_LAST_PROCESSED_APP_STATS_EVENT_TIME_MS;
            } else {
				// Stored as an integer; any nonzero value reads as true, matching the 1/0 that
				// toCSV writes.
				appSessionInfoValid = Integer
						.valueOf(fields[i++])!=0;
				// lastProcessedAppStatsEventTimeMs field expected after the 4.0 fields below
			}
			if (formatVersion.compareTo("4.0") < 0) {
				appSessionInfoMethod = AppSessionInfoMethod.UNDETERMINED;
                appSessionUpdateCnt = UPDATE_CNT_UNDETERMINED;
                g3wVersion = Util.getVersionName(context);
			} else {
				// Ordinal lookup; a stored value outside the enum's range throws
				// ArrayIndexOutOfBoundsException, which is wrapped below.
				appSessionInfoMethod = AppSessionInfoMethod.values()[Integer.valueOf(fields[i++])];
				appSessionUpdateCnt = Integer.valueOf(fields[i++]);
				g3wVersion = AppDayData.unescapeCsvSepar(fields[i++]);
			}
			// Read after the 4.0 block because toCSV writes this value after g3wVersion.
			if (formatVersion.compareTo("3.0") >= 0)
				lastProcessedAppStatsEventTimeMs = Long.valueOf(fields[i++]);
			// Taken without unescaping, and any fields after it, such as the advertising ID
			// appended by toCSV, are not read.
			hostPackageName = fields[i++];
		} catch (Exception e1) {
            throw new G3WatchdogException(e1, G3WatchdogException.NO_LOG, "Can't deserialize DayData first CSV line \"%s\"", line);
		}

        // Crea el sparse array con las infos por app (que está expresado en las líneas siguientes de la cadena CSV)
		try {
			// Stays null unless at least one app line follows, so text with only the global line
			// leaves no app map.
			appReportMap = null;
			while ((line=ls.getNextSignificantLine())!=null) {
				if (appReportMap==null)
					appReportMap = new SparseArray<>();
				AppDayData appDayData = new AppDayData(line);
				// An app line repeating an earlier uid replaces that earlier entry.
				appReportMap.put(appDayData.appUid, appDayData);
            }
			this.formatVersion = CURRENT_FORMAT_VERSION;
        } catch (Exception e1) {
            // line holds the app line that failed to parse, which identifies the bad record in the
            // message.
            throw new G3WatchdogException(e1, G3WatchdogException.NO_LOG, "Can't deserialize AppDayData CSV string \"%s\"", line);
        }
    } // DayData(csv string)

    /**
     * Required keys are read with getString and getJSONArray and throw if absent; the byte
     * counters and later-added keys use opt* defaults, so older or trimmed JSON still loads.
     */
    public DayData(Context context, JSONObject dayDataJSON) {
        try {
            String formatVersion = dayDataJSON.getString(K_FORMAT_VERSION);
            checkFormatVersion(formatVersion, CURRENT_FORMAT_VERSION);

            String dateStr = dayDataJSON.getString(K_DATE);
            // Read as a string and parsed, so the value must be a whole number of hours.
            int hoursFromUTC = Integer.valueOf(dayDataJSON
                    .getString(K_HOURS_FROM_UTC));
            TimeZone tz = TimeZone.getDefault();
            tz.setRawOffset(60 * 60 * 1000 * hoursFromUTC);
            date = Util.parseIso8601DateTimeStringToCal(dateStr, tz);

            installId = dayDataJSON.getString(K_INSTALL_ID);
            androidVersion = dayDataJSON.getString(K_ANDROID_VERSION);
            deviceModel = dayDataJSON.getString(K_DEVICE_MODEL);
            deviceManufacturer = dayDataJSON.getString(K_DEVICE_MANUFACTURER);
            deviceBrand = dayDataJSON.getString(K_DEVICE_BRAND);
            JSONArray carriersJSON = dayDataJSON.getJSONArray(K_CARRIERS);
            carriers = new ArrayList<>();
            for (int i = 0; i < carriersJSON.length(); i++)
                carriers.add(carriersJSON.getString(i));
            countryCode = dayDataJSON.getString(K_COUNTRY_CODE);
			// Absent counters default to 0, which matches toJSONObject leaving out counters that
			// are zero.
			mobile4gRxBytes = dayDataJSON.optLong(K_MOBILE_4G_RX_BYTES, 0L);
			mobile4gTxBytes = dayDataJSON.optLong(K_MOBILE_4G_TX_BYTES, 0L);
			mobileNon4gRxBytes = dayDataJSON.optLong(K_MOBILE_NON_4G_RX_BYTES, 0L);
			mobileNon4gTxBytes = dayDataJSON.optLong(K_MOBILE_NON_4G_TX_BYTES, 0L);
			roamingRxBytes = dayDataJSON.optLong(K_ROAMING_RX_BYTES, 0L);
			roamingTxBytes = dayDataJSON.optLong(K_ROAMING_TX_BYTES, 0L);
			wifiRxBytes = dayDataJSON.optLong(K_WIFI_RX_BYTES, 0L);
			wifiTxBytes = dayDataJSON.optLong(K_WIFI_TX_BYTES, 0L);
			updateCnt = dayDataJSON.optInt(K_UPDATE_CNT, UPDATE_CNT_UNDETERMINED);
            // The default argument is evaluated before the call, so the availability check runs
            // even when the key is present.
            appSessionInfoValid = dayDataJSON.optBoolean(K_APP_SESSION_INFO_VALID,
                    AppWatcher.areAppUsageStatsAvailable(context));
            lastProcessedAppStatsEventTimeMs = dayDataJSON.optLong(K_LAST_PROCESSED_APP_STATS_EVENT_TIME_MS,
                    DEFAULT_LAST_PROCESSED_APP_STATS_EVENT_TIME_MS);
            // A missing key gives ordinal 0, UNDETERMINED; an out-of-range ordinal throws and is
            // wrapped below.
            appSessionInfoMethod = DayData.AppSessionInfoMethod.values()[dayDataJSON.optInt(K_APP_SESSION_INFO_METHOD, 0)];
            appSessionUpdateCnt = dayDataJSON.optInt(K_APP_SESSION_UPDATE_CNT, UPDATE_CNT_UNDETERMINED);
			// As with the flag above, the installed version name is looked up even when the key
			// exists.
			g3wVersion = dayDataJSON.optString(K_3GW_VERSION, Util.getVersionName(context));
            // isNull is true both for a missing key and for an explicit JSON null, and either case
            // leaves the map null.
            if (dayDataJSON.isNull(K_APP_REPORT_MAP)) {
                appReportMap = null;
            } else {
                JSONArray appsJSON = dayDataJSON
                        .getJSONArray(K_APP_REPORT_MAP);
                appReportMap = new SparseArray<AppDayData>();
                for (int i = 0; i < appsJSON.length(); i++) {
                    AppDayData appDayData = new AppDayData(
                            appsJSON.getJSONObject(i));
					appReportMap.put(appDayData.appUid, appDayData);
                }
            }
            this.formatVersion = CURRENT_FORMAT_VERSION;
			// Falls back to this app's own package name when the key is missing.
			hostPackageName = dayDataJSON.optString(K_HOST_PACKAGE_NAME, context.getApplicationContext().getPackageName());
        } catch (Exception e1) {
            throw new G3WatchdogException(e1, G3WatchdogException.NO_LOG, "Can't deserialize DayData JSON object");
        }
    } // DayData(json object)

    /**
     * Refreshes both values from the running device and app; the fresh-record constructor calls
     * it.
     */
    void updateAndroidAnd3gwVersions(Context context) {
        androidVersion = Build.VERSION.RELEASE;
        g3wVersion = Util.getVersionName(context);
    }

    /**
     * super.clone leaves date and carriers shared between the original and the copy, and only
     * appReportMap gets new AppDayData copies under the same uids.
     */
    public synchronized DayData deepCopy() {
        DayData dayDataCopy;
        try {
            dayDataCopy = (DayData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new G3WatchdogException(e, TAG, "Can't deepCopy day data");
        }
        SparseArray<AppDayData> newAppReportMap;
        if (appReportMap == null)
            newAppReportMap = null;
        else {
            newAppReportMap = new SparseArray<>();
            // Walks by index with keyAt and valueAt so each copy keeps its original uid key.
            for (int i=0; i<appReportMap.size(); ++i)
                newAppReportMap.put(appReportMap.keyAt(i), appReportMap.valueAt(i).deepCopy());
        }
        dayDataCopy.appReportMap = newAppReportMap;
        return dayDataCopy;
    }

    /**
     * Verifica compatibilidad entre versiones de formato d_day data.
     *
     * @param versionToCheck : la comprobación se hará sobre esta versión de formato (Ej. "3.0") (típicamente, la que se ha obtenido de un DayData leido desde una fuente externa)
     * @param refVersion : en base a esta versión de formato (Ej. "4.0.4") (típicamente la de esta aplicación)
     * @throws Exception en caso de que no se pueda parsear los parámetros o resulte una versión de formato más reciente que la de referencia
     */
    private void checkFormatVersion (String versionToCheck, String refVersion) throws Exception {
        // Compares major, then minor, then patch. For example, "5.4" against "5.3.8" fails on
        // minor (4 > 3), "5.3" becomes [5,3,0] and passes against patch 8, and "4.9.9" passes
        // because its major is lower.
        int [] vtc = parseFormatVersion(versionToCheck);
        if (vtc==null)
            throw new Exception(String.format("Unsupported versionToCheck format (%s)", versionToCheck));
        int majorVersion = vtc[0];
        int minorVersion = vtc[1];
        int patchVersion = vtc[2];
        vtc = parseFormatVersion(refVersion);
        if (vtc==null)
            throw new Exception(String.format("Unsupported refVersion format (%s)", refVersion));
        int refMajorVersion = vtc[0];
        int refMinorVersion = vtc[1];
        int refPatchVersion = vtc[2];

        // A higher component counts only when all higher-order components are equal, so "5.2.9"
        // against "5.3.8" is accepted even though 9 > 8.
        boolean invalidMajor = majorVersion > refMajorVersion;
        boolean invalidMinor = majorVersion == refMajorVersion && minorVersion > refMinorVersion;
        boolean invalidPatch = majorVersion == refMajorVersion && minorVersion == refMinorVersion
                && patchVersion > refPatchVersion;

        if (invalidMajor || invalidMinor || invalidPatch)
            throw new Exception(String.format("Unsupported format version (%s)", versionToCheck));
    }

    /**
     * Convierte la versión de un String al formato [major,minor,patch]
     *
     * @param version : versión de la forma "major.minor" o "major.minor.patch"
     * @return un array de enteros de la forma [major,minor,patch] (patch=0 si no viene en la versión), o null si la versión no parece tener un formato válido
     */
    private int[] parseFormatVersion(String version) {
        int[] iVersion = null;
        String[] parts = version.split("\\.");
        if (parts.length==3 || parts.length==2) {
            int major, minor, patch;
            try {
                major = Integer.valueOf(parts[0]);
                    minor = Integer.valueOf(parts[1]);
                    if (parts.length==3)
                        patch = Integer.valueOf(parts[2]);
                    else
                        patch = 0;
            } catch (NumberFormatException e) { return iVersion; }
            iVersion = new int[]{major, minor, patch};
        }
        return iVersion;
    }

    /**
     * Registra el nombre de un operador/carrier a insertar en la lista de carriers si no está ya registrado
     * @param carrier : si es null no se hace nada; los nombres vacíos se ignoran. carrier puede contener el separador CSV_SEPAR, indicando más de una operadora
     */
    public void registerCarrier(String carrier) {
        // A tab-separated value such as "A\tB" registers A and B separately; each name is trimmed,
        // and blank names and names already in the list are skipped, so first-seen order is kept.
        if (carrier != null) {
			String[] carriersToRegister = RE_CSV_SEPAR.split(carrier);
			for (String c : carriersToRegister) {
				c = c.trim();
				if (c.length() > 0 && !carriers.contains(c))
                    carriers.add(c);
			}
		}
    }

    /**
     * Registra la operadora detectada actualmente si esta aún no estaba registrada
     */
    public void registerCarrier() {
        // Uses getInstance rather than createOrGetInstance, so it relies on AnalyticsUtil already
        // existing.
        registerCarrier(AnalyticsUtil.getInstance().getCarrierName());
    }

    private String carriersToString(List<String> carriers, char separ) {
        // Puts separ only between names: ["A","B"] becomes "A|B", and an empty list becomes "".
        StringBuffer buf = new StringBuffer();
        for (String carrier : carriers) {
            if (buf.length() > 0)
                buf.append(separ);
            buf.append(carrier);
        }
        return buf.toString();
    }

    private List<String> carriersFromString(String s, char separ) {
        List<String> carriers = new ArrayList<>();
        // Prefixing a backslash makes the regex match the separator literally, which '|' needs
        // because it is a regex metacharacter; String.split drops trailing empty items.
        String[] items = s.split("\\" + separ);
        for (String item : items)
            carriers.add(item);
        return carriers;
    }

    /**
     * Convierte a String en formato JSON
     *
     * @param hideInfos : si true, no se exportan ciertas infos
     * @param prettyPrint : si true, se indentará con 2 espacios para que la cadena se imprima de forma más legible
     * @return la cadena
     */
    public synchronized String toJSON(boolean hideInfos, boolean prettyPrint) {
        JSONObject dayDataJSON = toJSONObject(hideInfos);
        try {
            // toString(2) indents nested levels by two spaces; the compact form has no whitespace.
            return prettyPrint ? dayDataJSON.toString(2) : dayDataJSON.toString();
        } catch (JSONException e) {
            throw new G3WatchdogException(e, TAG, "Can't serialize day data as JSON");
        }
    }

    /**
     * Convierte a JSONObject
     *
     * @param hideInfos : si true, no se exportan ciertas infos
     * @return el objeto json
     */
    public synchronized JSONObject toJSONObject(boolean hideInfos) {
        JSONObject dayDataJSON = new JSONObject();
        try {
            dayDataJSON.put(K_FORMAT_VERSION, formatVersion);
            dayDataJSON.put(K_DATE, Util.formatIso8601DateString(date));
            // Uses the raw offset only, so daylight saving time is not included in the stored
            // hours.
            dayDataJSON.put(K_HOURS_FROM_UTC, date.getTimeZone()
                    .getRawOffset() / Util.MS_PER_HOUR);
            dayDataJSON.put(K_INSTALL_ID, installId);
            dayDataJSON.put(K_ANDROID_VERSION, androidVersion);
            dayDataJSON.put(K_DEVICE_MODEL, deviceModel);
            dayDataJSON.put(K_DEVICE_MANUFACTURER, deviceManufacturer);
            dayDataJSON.put(K_DEVICE_BRAND, deviceBrand);
            JSONArray carriersJSON = new JSONArray(carriers);
            dayDataJSON.put(K_CARRIERS, carriersJSON);
            dayDataJSON.put(K_COUNTRY_CODE, countryCode);
            // Zero counters are left out to shorten the output, and the JSON constructor restores
            // them as 0 through optLong.
            if (mobile4gRxBytes != 0) dayDataJSON.put(K_MOBILE_4G_RX_BYTES, mobile4gRxBytes);
            if (mobile4gTxBytes != 0) dayDataJSON.put(K_MOBILE_4G_TX_BYTES, mobile4gTxBytes);
            if (mobileNon4gRxBytes != 0) dayDataJSON.put(K_MOBILE_NON_4G_RX_BYTES, mobileNon4gRxBytes);
            if (mobileNon4gTxBytes != 0) dayDataJSON.put(K_MOBILE_NON_4G_TX_BYTES, mobileNon4gTxBytes);
            if (roamingRxBytes != 0) dayDataJSON.put(K_ROAMING_RX_BYTES, roamingRxBytes);
            if (roamingTxBytes != 0) dayDataJSON.put(K_ROAMING_TX_BYTES, roamingTxBytes);
            if (wifiRxBytes != 0) dayDataJSON.put(K_WIFI_RX_BYTES, wifiRxBytes);
            if (wifiTxBytes != 0) dayDataJSON.put(K_WIFI_TX_BYTES, wifiTxBytes);
            dayDataJSON.put(K_UPDATE_CNT, updateCnt);
            dayDataJSON.put(K_APP_SESSION_INFO_VALID, appSessionInfoValid);
            // Written as an ordinal, so the enum's declaration order is part of the stored format.
            dayDataJSON.put(K_APP_SESSION_INFO_METHOD, appSessionInfoMethod.ordinal());
            dayDataJSON.put(K_APP_SESSION_UPDATE_CNT, appSessionUpdateCnt);
            dayDataJSON.put(K_3GW_VERSION, g3wVersion);
            if (!hideInfos) // no estamos exportando, podemos añadir elementos adicionales y no necesarios para la reconstruccion de report
                dayDataJSON.put(K_LAST_PROCESSED_APP_STATS_EVENT_TIME_MS, lastProcessedAppStatsEventTimeMs);
            dayDataJSON.put(K_HOST_PACKAGE_NAME, hostPackageName);
            if (appReportMap == null) {
                // JSONObject.NULL is written explicitly so that the reader's isNull check rebuilds
                // a null map rather than an empty one.
                dayDataJSON.put(K_APP_REPORT_MAP, JSONObject.NULL);
            } else {
                JSONArray appsJSON = new JSONArray();
                // Apps are emitted in SparseArray index order, which is ascending uid order.
                for (int i=0; i<appReportMap.size(); ++i)
                    appsJSON.put(appReportMap.valueAt(i).toJSONObject(hideInfos));
                dayDataJSON.put(K_APP_REPORT_MAP, appsJSON);
            }
            return dayDataJSON;
        } catch (JSONException e) {
            throw new G3WatchdogException(e, TAG, "Can't serialize day data via JSON");
        }
    }

    /**
     * Convierte a String en formato CSV
     *
     * @param hideInfos : si true, no se exportan ciertas infos
     * @return la cadena
     */
    public synchronized String toCSV(boolean hideInfos) {
        StringBuilder bld = new StringBuilder();
        // Global fields follow the order that the CSV constructor reads: text fields go through
        // escapeCsvSepar and numbers are written as plain decimals.
        bld.append(AppDayData.escapeCsvSepar(formatVersion)).append(CSV_SEPAR)
                .append(AppDayData.escapeCsvSepar(Util.formatIso8601DateString(date))).append(CSV_SEPAR)
                .append(date.getTimeZone().getRawOffset() / Util.MS_PER_HOUR).append(CSV_SEPAR)
                .append(AppDayData.escapeCsvSepar(installId)).append(CSV_SEPAR)
                .append(AppDayData.escapeCsvSepar(androidVersion)).append(CSV_SEPAR)
                .append(AppDayData.escapeCsvSepar(deviceModel)).append(CSV_SEPAR)
                .append(AppDayData.escapeCsvSepar(deviceManufacturer)).append(CSV_SEPAR)
                .append(AppDayData.escapeCsvSepar(deviceBrand)).append(CSV_SEPAR)
                .append(AppDayData.escapeCsvSepar(carriersToString(carriers, CARRIERS_CSV_SEPAR))).append(CSV_SEPAR)
                .append(AppDayData.escapeCsvSepar(countryCode)).append(CSV_SEPAR)
                .append(mobile4gRxBytes).append(CSV_SEPAR)
                .append(mobile4gTxBytes).append(CSV_SEPAR)
                .append(mobileNon4gRxBytes).append(CSV_SEPAR)
                .append(mobileNon4gTxBytes).append(CSV_SEPAR)
                .append(roamingRxBytes).append(CSV_SEPAR)
                .append(roamingTxBytes).append(CSV_SEPAR)
                .append(wifiRxBytes).append(CSV_SEPAR)
                .append(wifiTxBytes).append(CSV_SEPAR)
				.append(updateCnt).append(CSV_SEPAR)
				.append(appSessionInfoValid ? 1 : 0).append(CSV_SEPAR)
				.append(appSessionInfoMethod.ordinal()).append(CSV_SEPAR)
                .append(appSessionUpdateCnt).append(CSV_SEPAR)
                .append(AppDayData.escapeCsvSepar(g3wVersion));
        if (!hideInfos) // no estamos exportando, podemos añadir elementos adicionales y no necesarios para la reconstruccion de report
            bld.append(CSV_SEPAR).append(lastProcessedAppStatsEventTimeMs);
        // Written without escaping, the same way the CSV constructor reads it without unescaping.
        bld.append(CSV_SEPAR).append(hostPackageName);
        bld.append(CSV_SEPAR).append(SettingsMgr.getAdvertisingID()); // last field of the day data part

        // The day data part is built; each app's CSV data is prefixed with it
        String csvStgLineStart = bld.toString();
        bld = new StringBuilder();
        if (appReportMap != null) {
            for (int i=0; i<appReportMap.size(); ++i) {
                AppDayData appDayData = appReportMap.valueAt(i);
                // Each app line repeats the whole global part, then a tab, then that app's own CSV
                // fields.
                bld.append(csvStgLineStart).append(CSV_SEPAR).append(appDayData.toCSV(hideInfos));
            }
        }
        // With no app map, or with an empty one, the result is the global part alone ended by EOL.
        if (bld.length() == 0) // no app lines: the day data part alone
            bld.append(csvStgLineStart).append(EOL);
        return bld.toString();
    }
}
