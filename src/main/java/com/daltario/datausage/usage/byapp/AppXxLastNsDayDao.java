package com.daltario.datausage.usage.byapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.history.CountersHistory;
import com.daltario.datausage.util.Util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data Access Object class used to store the 'XXLast' values in SharedPreferences.<br>
 * Thie is a singleton class.
 */
@SuppressLint("UseSparseArrays")
@TargetApi(Build.VERSION_CODES.M)
public class AppXxLastNsDayDao {

    /**
     * Separates app entries within one network type's string. load splits on this same character,
     * so the two must change together.
     */
    private static final char ENTRY_SEPARATOR = '|';

    public static final String ID_XXLAST_NS_DAY = "XXLAST_NS_DAY";

    private static final String TAG = "3gw." + AppXxLastNsDayDao.class.getSimpleName();

	private static AppXxLastNsDayDao singleton = null;

	private SharedPreferences storage;
	private SharedPreferences.Editor editor;
	private int transactionNestingLevel = 0;


	private AppXxLastNsDayDao(Context context) {
		this.storage = context.getSharedPreferences(ID_XXLAST_NS_DAY, Context.MODE_PRIVATE);
	}

	/**
	 * Creates the AppXxLastNsDayDao singleton.
	 *
	 * @param context     our context
	 * @return  the singleton
	 */
	public static synchronized AppXxLastNsDayDao createOrGetInstance(Context context) {
		// Only the first caller's context is used. Later calls return the existing instance and
		// ignore their argument.
		if(singleton == null) {
			singleton = new AppXxLastNsDayDao(context);
		}
		return singleton;
	}

	/**
	 * Returns the AppXxLastNsDayDao singleton.
	 *
	 * @return  the singleton
	 */
	public static synchronized AppXxLastNsDayDao getInstance() {
		if(singleton == null) {
			// createOrGetInstance must have run first.
			throw new G3WatchdogException(TAG, "Can't get AppXxLastNsDayDao singleton:   not created yet.");
		}
		return singleton;
	}

	/**
	 * Loads and gets the "xxLastNsDay" map for the given day.
	 * @param dateMs  the date in ms
	 * @return	map key=NetworkType,  value=a map (key=appUid, value=AppXxLastNsDay).<br>
	 * 			    <code>null</code> if none was found.
	 */
	public synchronized Map<Integer,Map<Integer,AppXxLastNsDayMgr.AppXxLastNsDay>> load(long dateMs) {
		// Any time within the same day maps to the same key, so a day holds at most one stored
		// map.
		String key = getKeyFromDate(dateMs);
        String mapAsJsonStr = storage.getString(key, null);
		Map<Integer,Map<Integer,AppXxLastNsDayMgr.AppXxLastNsDay>> map;
		if(mapAsJsonStr == null) {
			map = null;
		}
        else {
			// JSON form : xxLastNsDay map = { 'networkType' : apps_map, ... }   where apps_map = "appUid|appUid:Rx,Tx|appUid:Rx,Tx"
        	map = new HashMap<>();
        	try {
				JSONObject json = new JSONObject(mapAsJsonStr);
				Iterator<?> keys = json.keys();
				while(keys.hasNext()) {
					String networkTypeStr = (String) keys.next();
					Integer networkType = Integer.valueOf(networkTypeStr);
					String mapForNetworkTypeStr = (String) json.get(networkTypeStr);
					Map<Integer, AppXxLastNsDayMgr.AppXxLastNsDay> mapForNetworkType = new HashMap<>();
					// An empty string is a network type stored with no apps.
					String[] lines = (mapForNetworkTypeStr.isEmpty() ? new String[0] : mapForNetworkTypeStr.split("\\|"));
					for(String line : lines) {
						// An entry is either "uid" or "uid:rx,tx". Splitting on ':' and ',' gives
						// 1 or 3 parts. A minus sign is not a separator, so "10050:-1,-1" reads
						// back as rx=-1, tx=-1.
						String[] parts = line.split("[,:]");
						int appUid = Integer.valueOf(parts[0]);
						long rx = 0;
						long tx = 0;
						if(parts.length == 3) {
							// rx and tx values are omitted when both are 0
							rx = Long.valueOf(parts[1]);
							tx = Long.valueOf(parts[2]);
						}
						mapForNetworkType.put(appUid, new AppXxLastNsDayMgr.AppXxLastNsDay(rx, tx));
					}
					map.put(networkType, mapForNetworkType);
				}
			} catch (Exception e) {
        		// Any parse failure discards the whole day, not just the bad entry. load then
        		// returns null as if nothing were stored.
        		if(Log.isLoggable(TAG, Log.WARN)) {
					Log.w(TAG, String.format("load: Can't get map for day %s: %s => ignored", key, e));
				}
				map = null;
			}
		}
		return map;
	}

	/**
	 * Loads and gets the "xxLastNsDay" map for the given day in JSON format.
	 *
	 * @param dateMs  the date in ms
	 * @return	map as JSON String (key=NetworkType,  value=a map (key=appUid, value=AppXxLastNsDay).<br>
	 * 			    <code>null</code> if none was found.
	 */
	public synchronized String loadAsJsonStr(long dateMs) {
		String key = getKeyFromDate(dateMs);
		return this.storage.getString(key, null);
	}

	/**
	 * Stores the "xxLastNsDay" map for the given day.
	 * @param dateMs  the start of day in ms
	 * @param map     map key=NetworkType,  value=a map (key=appUid, value=AppXxLastNsDay).
	 */
	public synchronized void store(long dateMs, Map<Integer,Map<Integer,AppXxLastNsDayMgr.AppXxLastNsDay>> map) {
		String mapAsJsonStr;
		JSONObject json = new JSONObject();
		try {
			// Example: uid 10050 with rx 1200, tx 300 and uid 10051 with both 0 give
			// "10050:1200,300|10051". The zero pair is omitted and read back as 0,0.
			for(Integer networkType : map.keySet()) {
				Map<Integer,AppXxLastNsDayMgr.AppXxLastNsDay> mapForNetworkType = map.get(networkType);
				StringBuilder buf = new StringBuilder();
				boolean firstEntry = true;
				for(Map.Entry<Integer,AppXxLastNsDayMgr.AppXxLastNsDay> entry : mapForNetworkType.entrySet()) {
					if(!firstEntry) buf.append(ENTRY_SEPARATOR);
					int appUid = entry.getKey();
					AppXxLastNsDayMgr.AppXxLastNsDay xxLast = entry.getValue();
					buf.append(appUid);
					// Only the both-zero case is shortened. Undetermined values (-1) are written
					// in full.
					if(xxLast.rx != 0 || xxLast.tx != 0) {
						buf.append(':').append(xxLast.rx).append(',').append(xxLast.tx);
					}
					firstEntry = false;
				}
				String mapForNetworkTypeStr = buf.toString();

				json.put(Integer.toString(networkType), mapForNetworkTypeStr);
			}
			mapAsJsonStr = json.toString(2); 	// indent = 2 for a readable JSON string
		} catch (JSONException e) {
			throw new G3WatchdogException(e, TAG,  "Can't store app xxLastNsDay: %s" , e);
		}

		// Inside an outer transaction this write is held until the outermost commit.
		startTransaction();
		this.editor.putString(getKeyFromDate(dateMs), mapAsJsonStr);
		commit();
	}

	/**
	 * Deletes all mappings but the one identified by the given day.
	 */
	public synchronized void clearExcept(long dateToKeepMs) {
		String key = getKeyFromDate(dateToKeepMs);
		// Read before clear() so this day's value can be put back. SharedPreferences applies
		// clear() before the puts of the same editor, so the put below survives.
		String mapToKeepStr = this.storage.getString(key, null);

		startTransaction();
		this.editor.clear();
		if(mapToKeepStr != null) {
			this.editor.putString(key, mapToKeepStr);
		}
		commit();
	}


	/**
	 * Import hook for backup data; nothing is imported for the xxLast values.
	 *
	 * @param csvLines  the lines
	 * @param backupDate   date of backup
	 */
	public synchronized void importData(List<String> csvLines, Calendar backupDate) {
		// An empty transaction: nothing is written here, and an open outer transaction only sees
		// its level go up and back down.
		startTransaction();

		commit();
	}

	/**
	 * Transactions nest and only the outermost call creates the editor. Example: start, start,
	 * commit leaves level 1 with nothing written; the second commit writes.
	 */
	public synchronized void startTransaction() {
		if(this.transactionNestingLevel == 0) {
			this.editor = this.storage.edit();
		}
		this.transactionNestingLevel++;
	}

	/**
	 * Extra commits at level 0 are ignored. Only the call that brings the level back to 0 writes,
	 * and it writes synchronously.
	 */
	public synchronized void commit() {
		if(this.transactionNestingLevel > 0) {
			if(--this.transactionNestingLevel == 0) {
				this.editor.commit();
				this.editor = null;
			}
		}
	}

	/**
	 * The editor is dropped only when the level returns to 0. An inner rollback leaves pending
	 * puts that the outer commit still writes.
	 */
	public synchronized void rollback() {
		if(this.transactionNestingLevel > 0) {
			if(--this.transactionNestingLevel == 0) {
				this.editor = null;
			}
		}
	}

	/**
	 * @param dateMs  the date in ms
	 * @return the storage key: the formatted day of the given date
	 */
	private String getKeyFromDate(long dateMs) {
		return CountersHistory.getFormattedDate(Util.getCalendarFromTimeInMillis(dateMs));
	}
}
