/*
 * Keeps a name-to-string parameter map for one version and domain, filled once when the singleton
 * is first created. The constructor reads the stored file, checks the salted SHA-1 digest on its
 * first line, and falls back to the packaged default asset when the file is absent, altered or
 * mismatched, rewriting storage in that case. Server configuration replies are parsed with Gson;
 * only two API URL entries are merged from them. When either URL changes, the map is saved and
 * every registered listener, the Params object first, gets before-and-after copies. Reads and
 * writes of the map and the listener list go through one private lock.
 */
package com.daltario.datausage;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This singleton handles the parameters that modulate the operation of 3GW,
 * especially URLs of external dependencies.
 *
 * Parameters are linked to a specific version and domain, both provided at creation time.
 *
 * Parameters defaults are read from an asset file that is packaged with the app and
 * serves as an initial baseline, for instance at first app start.
 * Parameters are persisted in a file, preceded by a salted SHA-1 digest of their content,
 * and can be updated with parameters provided by the server.
 *
 * Multi-threading notes:
 * - Accesses to the parameters and to the listeners are guarded by a private lock.
 */
public class ParamsMgr {
	private static final String TAG = "3gw.ParamsMgr";

	/**
	 * Both file names embed the version and domain, so each version/domain pair has its own stored
	 * file and its own default asset; e.g. version 3 and domain prod give params-3-prod.json and
	 * default-params-3-prod.json.
	 */
	private static final String PARAMS_FILENAME = "params-%s-%s.json"; // args: version, domain
	private static final String DEFAULT_PARAMS_ROOT_FILENAME = "default-params-%s-%s.json"; // args: version, domain
	/**
	 * Mixed into the SHA-1 digest both when writing and when checking the stored file; changing it
	 * makes every existing stored file fail the check and be replaced by the defaults.
	 */
	private static final String DIGEST_SALT = "Sel fin de Gu\u00e9rande";

	/**
	 * Names of parameters.
	 */
	public static final String PARAM_DOMAIN = "_domain";
	/**
	 * Reserved entries every loaded document must carry; updateParamsFromJson rejects a document
	 * whose _version or _domain differs from this manager's.
	 */
	public static final String PARAM_VERSION = "_version";
	/**
	 * Daltario Configuration API Urls
	 */
	public static final String PARAM_CONFIGURATION_API = "daltario.api.configurationApiBaseUrl";
	public static final String PARAM_ANALYTICS_EVENTS_API = "daltario.api.analyticsEventsApiBaseUrl";
	/**
	 * Error log server Url (LogUtils)
	 */
	public static final String PARAM_LOG_SERVER_URL = "daltario.api.logServerUrl";


	/**
	 * Parameter domains (production or development).
	 */
	public static final String DOMAIN_PROD = "prod";
	public static final String DOMAIN_DEV = "dev";

	/**
	 * Controls pretty-printing of serialized parameters.
	 */
	private static final boolean PRETTY_PRINT_JSON = true;

	/**
	 * The app context.
	 */
	private Context context;

	/**
	 * Typed access to the parameters, notified of updates.
	 */
	private Params params;

	/**
	 * Singleton.
	 */
	private static ParamsMgr singleton = null;

	/**
	 * Guards the parameters and the listeners.
	 */
	private Object lock = new Object();

	/**
	 * Fixed at construction; they select the file names and are matched against every loaded
	 * document.
	 */
	private int paramsVersion;
	private String paramsDomain;
	private String paramsFilename;
	/**
	 * Every value is kept as text, so the typed getters parse it on each call.
	 */
	private Map<String, String> paramDict;
	/**
	 * Notified in list order after a server update; the constructor always puts the Params
	 * instance first.
	 */
	private List<ParamsUpdateListener> listeners;

	/**
	 * Implemented by users of parameters who want to be notified when parameters have changed.
	 */
	public static interface ParamsUpdateListener {
		public void onParamsUpdated(Context context, Map<String, String> oldValues, Map<String, String> newValues);
	}


	/**
	 * Create a singleton managing the parameters of the given version and domain.
	 */
	private ParamsMgr(Context context, int paramsVersion, String paramsDomain) {
		// Holding the application context keeps the long-lived singleton from retaining the
		// caller's activity.
		this.context = context.getApplicationContext();


		this.paramsVersion = paramsVersion;
		this.paramsDomain = paramsDomain;
		this.paramsFilename = String.format(PARAMS_FILENAME, paramsVersion, paramsDomain);

		this.params = new Params(this);
		this.listeners = new ArrayList<ParamsUpdateListener>();
		// Registered first, so typed access sees new values before any other listener runs.
		this.listeners.add(this.params);
		paramDict = new HashMap<String, String>();
		// Runs last because it fills paramDict and may throw; if it does, the constructor fails
		// and the singleton stays null.
		loadParamsFromStorage();
	}

	/**
	 * Only the first call's version and domain take effect; later calls return the existing
	 * instance and ignore their arguments.
	 */
	public static synchronized ParamsMgr createOrGetInstance(Context context, int paramsVersion, String paramsDomain) {
		if (singleton == null)
			singleton = new ParamsMgr(context, paramsVersion, paramsDomain);
		return singleton;
	}

	public static synchronized ParamsMgr createOrGetInstance(Context context) {
		return createOrGetInstance(context, Params.VERSION, Params.DOMAIN);
	}

	/**
	 * Throws instead of returning null, so one of the createOrGetInstance methods must have run
	 * first.
	 */
	public static synchronized ParamsMgr getInstance() {
		if (singleton == null)
			throw new G3WatchdogException(TAG, "Can't get ParamsMgr singleton: not created yet.");
		return singleton;
	}

	public int getParamsVersion() {
		return paramsVersion;
	}

	public String getParamsDomain() {
		return paramsDomain;
	}

	/**
	 * Returns null for an unknown name; getParamStrNotNull turns that into an exception.
	 */
	public String getParam(String name) {
		synchronized (lock) {
			return paramDict.get(name);
		}
	}

	public String getParamStrNotNull(String name) {
		String paramStr = getParam(name);
		if (paramStr == null)
			throw new G3WatchdogException(TAG, "Unknown parameter '%s'", name);
		return paramStr;
	}

	/**
	 * Integer.valueOf throws NumberFormatException on a non-numeric value such as "abc".
	 */
	public int getIntParam(String name) {
		return Integer.valueOf(getParamStrNotNull(name));
	}

	public long getLongParam(String name) {
		return Long.valueOf(getParamStrNotNull(name));
	}

	/**
	 * Boolean.valueOf never throws: anything but a case-insensitive "true", e.g. "yes", yields
	 * false.
	 */
	public boolean getBooleanParam(String name) {
		return Boolean.valueOf(getParamStrNotNull(name));
	}

	public void registerListener(ParamsUpdateListener listener) {
		synchronized (lock) {
			if (! listeners.contains(listener))
				listeners.add(listener);
		}
	}

	public void unregisterListener(ParamsUpdateListener listener) {
		synchronized (lock) {
			listeners.remove(listener);
		}
	}

	/**
	 * Loads the stored parameters, falling back to the packaged defaults when they are
	 * missing, fail the digest check or are invalid; in that case the defaults are stored.
	 */
	private void loadParamsFromStorage() {
		// Three outcomes: no stored file or a bad digest keeps both flags true; a good digest with
		// valid JSON of the right version and domain clears both, so nothing is rewritten; a good
		// digest with invalid JSON or a wrong version or domain also leads to the defaults and a
		// rewrite.
		boolean useBuiltinDefaults = true;
		boolean saveToStorage = true;

		String storedContent = Util.readFrom3gwFile(context, paramsFilename);
		if (storedContent != null) {
			String paramsAsJson = checkDigest(storedContent);
			if (paramsAsJson == null) {
				logWarning("Stored params integrity problem, fall back to defaults");
			} else {
				boolean ok = updateParamsFromJson(paramsAsJson, true);
				useBuiltinDefaults = !ok;
				saveToStorage = !ok;
			}
		}

		// Fall back to the packaged default parameters
		if (useBuiltinDefaults) {
			// With isLoad true every key is accepted, so the asset defines which names exist; a
			// failure here means the asset itself is unusable, and construction aborts.
			if (!updateParamsFromJson(getDefaultParamsDef(), true))
				throw new G3WatchdogException(TAG, "Can't load parameters defaults (%s-%s)", paramsVersion, paramsDomain);
		}

		if (saveToStorage)
			saveParamsToStorage();
	}

	private String checkDigest(String digestedText) {
		String content = null;

		// Splits at the first newline only: the first part is the hex digest and the rest is the
		// JSON exactly as written, which is what gets rehashed. Content with no newline yields one
		// part and returns null, as does a digest mismatch; the hex comparison ignores case.
		String[] parts = digestedText.split("\n", 2);
		if (parts.length == 2) {
			String digestHexStr = parts[0];
			content = parts[1];
			String recalculatedDigestHexStr = Util.computeSha1DigestAsHexString(content, DIGEST_SALT);
			if (! digestHexStr.equalsIgnoreCase(recalculatedDigestHexStr))
				content = null;
		}

		return content;
	}

	/**
	 * Stores the parameters as JSON, preceded by their digest line.
	 */
	private void saveParamsToStorage() {
		synchronized (lock) {
			String jsonStr;
			try {
				JSONObject json = new JSONObject();
				for (String name : paramDict.keySet())
					json.put(name, paramDict.get(name));
				if (PRETTY_PRINT_JSON)
					jsonStr = json.toString(2);
				else
					jsonStr = json.toString();
			} catch (JSONException e) {
				throw new G3WatchdogException(e, TAG, "saveParams: can't serialize Params to JSON");
			}
			// Adding the trailing newline before hashing makes the hashed text equal the text
			// checkDigest recovers after the digest line.
			if (! jsonStr.endsWith("\n"))
				jsonStr += "\n";
			// Layout is digest line, newline, JSON, which is the format checkDigest splits apart.
			String s = String.format("%s\n%s",
					Util.computeSha1DigestAsHexString(jsonStr, DIGEST_SALT), jsonStr);
			Util.writeTo3gwFile(context, paramsFilename, s);
		}
	}

	/**
	 * Gets a serialized representation of default parameters.
	 *
	 * @return A JSON definition of default parameters.
	 */
	private String getDefaultParamsDef() {
		// Reads the whole asset in 1 KiB chunks; ByteArrayOutputStream.toString decodes the bytes
		// with the platform default charset.
		String filename = String.format(DEFAULT_PARAMS_ROOT_FILENAME, paramsVersion, paramsDomain);
		AssetManager assetManager = context.getAssets();
		try {
			InputStream inputStream = assetManager.open(filename);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			final byte[] buf = new byte[1024];
			int len;
			while ( (len = inputStream.read(buf) ) != -1)
				outputStream.write(buf, 0, len);
			outputStream.close();
			inputStream.close();
			return outputStream.toString();
		} catch (IOException e) {
			throw new G3WatchdogException(e, TAG, "Couldn't read asset file %s", filename);
		}
	}

	/**
	 * Gets new parameters from the backend update servers.
	 *
	 * @param updatedParamsAsJson Parameters as JSON.
	 */
	public void onParamsloadedFromServer(String updatedParamsAsJson) {
		synchronized (lock) {
			// Snapshot taken before any change so listeners can compare old and new values;
			// nothing is saved or notified unless at least one URL actually changed.
			final Map<String, String> oldValues = getCopyOfParamDict();
			if (updateDaltarioParamsFromJson(updatedParamsAsJson)) {
				saveParamsToStorage();

				final Map<String, String> newValues = getCopyOfParamDict();
				for (ParamsUpdateListener listener : listeners) {
					// A throwing listener is logged and skipped so the remaining ones are still
					// notified; all callbacks run while the lock is held.
					try {
						listener.onParamsUpdated(context, oldValues, newValues);
					} catch (Exception e) {
						if (Log.isLoggable(TAG, Log.WARN))
							Log.w(TAG, String.format("Call to ParamsUpdateListener failed, ignored: %s", e));
					}
				}
			}
		}
	}

	/**
	 * Listeners get this copy rather than the live map, so later updates don't change the maps
	 * they were handed.
	 */
	private Map<String, String> getCopyOfParamDict() {
		Map<String, String>  copy = new HashMap<String, String>();
		synchronized (lock) {
			for (String key : paramDict.keySet())
				copy.put(key, paramDict.get(key));
		}
		return copy;
	}

	private boolean updateParamsFromJson(String paramsAsJson, boolean isLoad) {
		// isLoad true accepts any key, as for the initial load; false only overwrites names
		// already present in the map.
		String contextStr = isLoad? "load" : "update";

		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(paramsAsJson);
		} catch (JSONException e) {
			logWarning("params %s ignored (invalid JSON)", contextStr);
			return false;
		}

		boolean result;
		// A missing _version yields -1 and a missing _domain yields null, and both fail the checks
		// below.
		int version = jsonObj.optInt(PARAM_VERSION, -1);
		String domain = jsonObj.optString(PARAM_DOMAIN, null);
		if (version != paramsVersion) {
			logWarning("params %s ignored (incorrect version: expected %s, got %s)",
					contextStr, paramsVersion, version);
			result = false;
		} else if (! paramsDomain.equalsIgnoreCase(domain)) {
			logWarning("params %s ignored (incorrect domain: expected %s, got %s)",
					contextStr, paramsDomain, domain);
			result = false;
		} else {
			assert paramDict != null;
			synchronized (lock) {

				Iterator<?> iter = jsonObj.keys();
				while (iter.hasNext()) {
					String name = (String) iter.next();
					if ((isLoad == false) && (!paramDict.containsKey(name))) {
						logWarning("params %s: param '%s' ignored (not part of version %s def.)",
								contextStr, name, paramsVersion);
						continue;
					}
					String value = jsonObj.optString(name, null);
					if (value != null) {
						paramDict.put(name, value);
					} else {
						logWarning("params %s: param '%s' ignored (null value)", contextStr, name);
					}
				}
				// True once version and domain match, even when individual keys were skipped.
				result = true;
			}
		}

		return result;
	}

	private void logWarning(String msg, Object... args) {
		if (Log.isLoggable(TAG, Log.WARN))
			Log.w(TAG, String.format(msg, args));
	}


	/**
	 * Null-safe equality: two nulls are equal, and null never equals a non-null string.
	 */
	public static boolean compareStrings(@Nullable String str1, @Nullable String str2) {
		return (str1 == null) ? (str2 == null) : str1.equals(str2);
	}


	/**
	 * Parses the Daltario Configuration API response and updates the API URLs.
	 *
	 * @return true if a parameter has changed.
	 */
	private boolean updateDaltarioParamsFromJson(String paramsAsJson) {
		// A null parse result or a missing api object leaves the map unchanged and returns false.
		boolean updated = false;
		Gson gson = new Gson();
		DaltarioConfiguration config = gson.fromJson(paramsAsJson, DaltarioConfiguration.class);

		if (config != null && config.api != null) {
			synchronized (lock) {
				// Update the API base url if it has changed
				if (!compareStrings(paramDict.get(PARAM_CONFIGURATION_API), config.api.configurationApiBaseUrl)) {
					paramDict.put(PARAM_CONFIGURATION_API, config.api.configurationApiBaseUrl);
					updated = true;
				}
				// Update the ANALYTICS_EVENT API base url if it has changed
				if (!compareStrings(paramDict.get(PARAM_ANALYTICS_EVENTS_API), config.api.analyticsEventsApiBaseUrl)) {
					paramDict.put(PARAM_ANALYTICS_EVENTS_API, config.api.analyticsEventsApiBaseUrl);
					updated = true;
				}
				// TODO Update the other points of the daltario configuration
			}
		}
		return updated;
	}


	/**
	 * Resets the configuration URL to the default one and stores it.
	 */
	public void resetDaltarioConfigurationApiUrl() {
		// Writes the build-time default URL and persists it at once; listeners are not notified of
		// this change.
		synchronized (lock) {
			paramDict.put(PARAM_CONFIGURATION_API,
							BuildConfig.CONFIGURATION_BASE_URL);
			saveParamsToStorage();
		}
	}


	@NonNull
	public String getDaltarioConfigurationApiUrl() {
		String configurationBaseUrl = getParam(PARAM_CONFIGURATION_API);
		// An absent or empty stored URL falls back to the build-time default.
		if (configurationBaseUrl == null || configurationBaseUrl.length() == 0) {
			configurationBaseUrl = BuildConfig.CONFIGURATION_BASE_URL;
		}
		// The dev domain appends /dev, and any other domain appends the app's version name; e.g.
		// base B with version name 1.2 gives B/1.2.
		String environment = DOMAIN_DEV.equals(paramsDomain) ? DOMAIN_DEV : BuildConfig.VERSION_NAME;
		return configurationBaseUrl + "/" + environment;
	}

	@NonNull
	public String getDaltarioAnalyticsEventApiUrl() {
		String apiUrl = getParam(PARAM_ANALYTICS_EVENTS_API);
		// Returns an empty string rather than null, which matches the @NonNull promise.
		if (apiUrl == null) apiUrl = "";
		return apiUrl;
	}


	/**
	 * Gson target for the server reply; only the two URLs inside api are read from it.
	 */
	class DaltarioConfiguration {
		ApiConfig api = new ApiConfig();
	}

	class ApiConfig {
		public String analyticsEventsApiBaseUrl = "";
		public String configurationApiBaseUrl = "";
		public int numberOfEventsSentInOneBatch;

	}

}
