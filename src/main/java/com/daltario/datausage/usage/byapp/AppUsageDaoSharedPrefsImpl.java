package com.daltario.datausage.usage.byapp;

import android.content.Context;
import android.content.SharedPreferences;

import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.util.LogUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * This class uses SharedPreferences to store app data usage,
 * one CSV String entry per app UID.
 * 
 * <p>With SharedPreferences, storage is internally just one single XML file.
 * 
 */
public class AppUsageDaoSharedPrefsImpl implements AppUsageDao {

	/** Tag for log messages from this class */
	private static final String TAG = "3gwp.AppUsageDaoSPImpl";
	
	/** Specified prefs ID for SharedPreferences init with AppUsage storage */
	public static final String APP_USAGE_STORE_ID = "APP_USAGE";

	/**
	 * Holds the Context from the first createOrGetInstance call for the life of the process;
	 * Context arguments in later calls are ignored.
	 */
	private static AppUsageDaoSharedPrefsImpl singleton = null;
	

	private Context context;
	private SharedPreferences storage;
	/**
	 * Counts open startTransaction calls. The editor is non-null only while this is above 0, and
	 * every write path needs it.
	 */
	private int transactionNestingLevel = 0;
	private SharedPreferences.Editor editor;
	
	/**
	 * Initializes the application usage DAO with an application Context.
	 * @param applicationContext the application context,
	 * 		 which is used for retrieving a SharedPreferences object.
	 */
	private AppUsageDaoSharedPrefsImpl(Context applicationContext) {
		
		this.context = applicationContext;
		this.storage = applicationContext.getSharedPreferences(APP_USAGE_STORE_ID, Context.MODE_PRIVATE);
		this.editor = null;
		this.transactionNestingLevel = 0;
	}
	
	
	/**
	 * Instantiates a singleton AppUsageDaoSharedPrefsImpl instance.
	 * <p />
	 * When first called from a 3GWP component, the Application Context must be available.
	 * 
	 * @param applicationContext
	 * @return the singleton AppUsageDaoSharedPrefsImpl instance
	 */
	public static synchronized AppUsageDaoSharedPrefsImpl createOrGetInstance(Context applicationContext) {
		
		if (singleton == null) {
			singleton = new AppUsageDaoSharedPrefsImpl(applicationContext);
		}
		
		return singleton;
	}


	/**
	 * Returns the singleton AppUsageDaoSharedPrefsImpl instance.
	 * <p />
	 * This method should be called by 3GWP components that otherwise have no Application Context handy.
	 *
	 * @return the singleton AppUsageDaoSharedPrefsImpl instance
	 * @throws G3WatchdogException if createOrGetInstance() has not been called before.
	 */
	public static synchronized AppUsageDaoSharedPrefsImpl getInstance() {
		
		if (singleton == null) {
			throw new G3WatchdogException(TAG, "Can't get AppUsageDaoSharedPrefsImpl singleton: not created yet.");
		}
		
		return singleton;
	}
	
	
	public synchronized List<AppUsage> loadAppUsages() {
		
		List<AppUsage> appUsages = new ArrayList<AppUsage>();
		
		// Every entry is taken as one AppUsage line keyed by UID. A malformed string makes
		// createFromCsv throw, which aborts the whole load.
		Map<String, ?> storageData = storage.getAll();
		
		for (Map.Entry<String, ?> e : storageData.entrySet()) {
		    
			Object v = e.getValue();
			if (v instanceof String) {
				appUsages.add(AppUsage.createFromCsv((String) v));
			} else {
				LogUtils.error(context, "AppUsageDaoSharedPrefsImpl.loadAppUsages", new Exception("the data is not string, it is " + v));
			}
		}
		
		return appUsages;
	}

	/**
	 * Inserts or updates a list of AppUsage objects
	 * 
	 * @param appUsages a collection of AppUsage objects to insert or update.
	 */
	public synchronized void storeAppUsages(Collection<AppUsage> appUsages) {
		
		startTransaction();
		
		for (AppUsage appUsage : appUsages) {
			// Keys are the UID in decimal, so storing the same UID again replaces its line.
			editor.putString(Integer.toString(appUsage.uid), appUsage.toCsv());
		}
		
		commit();
	}

	/**
	 * Loads and returns AppUsage object information for a specified UID.
	 * 
	 * @param uid of the app for which to retrieve data
	 * 
	 * @return an instance filled with AppUsage object data, or null if not found.
	 */
	public synchronized AppUsage loadAppUsage(int uid) {
		
		// Reads see committed data only. Puts or removes still pending in an open transaction are
		// invisible here, in contains and in getAll.
		String appUsageCsv = storage.getString(Integer.toString(uid), null);
		
		return (appUsageCsv != null ? AppUsage.createFromCsv(appUsageCsv) : null);
    }
	
	/**
	 * Inserts or updates given AppUsage object into storage.
	 * 
	 * @param appUsage the <code>AppUsage</code> object to insert or update.
	 */
	public synchronized void storeAppUsage(AppUsage appUsage) {
		
		startTransaction();
		editor.putString(Integer.toString(appUsage.uid), appUsage.toCsv());
		commit();
	}

	/**
	 * Deletes given AppUsage entry.
	 * 
	 * @param uid the uid of the app to delete stats data
	 * 
	 * @return if the AppUsage entry was successfully deleted.
	 */
	public synchronized boolean deleteAppUsage(int uid) {
		
		String key = Integer.toString(uid);
		
		if (storage.contains(key)) {
			startTransaction();
			editor.remove(key);
			commit();
			
			return true;
		}
		
		return false;
	}
	
	public synchronized int clear() {
		
		// Counts the committed entries before the clear.
		int appCnt = storage.getAll().size();
		
		startTransaction();
		editor.clear();
		commit();
		
		return appCnt;
	}


	/**
	 * Return data set: collection of CSV lines for all apps, respecting specified CSV layout.
	 */
	public synchronized List<String> getDataToExport() {
		
		List<String> lines = new ArrayList<String>();
		
		for (AppUsage appUsage : loadAppUsages()) {
			lines.add(appUsage.toCsv());
		}

		return lines;
	}

	/**
	 * Import specified collection of CSV lines (containing the full list of apps):
	 * clear internal storage first, then load new data.
	 */
	public synchronized void importData(List<String> lines, Calendar backupDate) {
		
		startTransaction();
		
		// clear and each storeAppUsage nest inside this transaction, so their commits only lower
		// the level and everything is written once by the final commit. At that commit,
		// Editor.clear is applied before the puts regardless of call order. A line that can't be
		// parsed rolls the whole import back, leaving the stored data as it was.
		try {
			clear();
			
			for (String csvLine : lines) {
				AppUsage appUsage = AppUsage.createFromCsv(csvLine);
				storeAppUsage(appUsage);
			}
			
			commit();
		} catch (RuntimeException e) {
			rollback();
			throw e;
		}
	}


	/**
	 * <b>IMPORTANT</b><br />
	 * In order to maximize performance, all transactions must be marked.
	 */
	public synchronized void startTransaction() {
		
		// Locks are held per call, not across a transaction. Calls from other threads between
		// start and commit therefore join the same editor and nesting count.
		if (transactionNestingLevel == 0) {
		
			editor = storage.edit();
		}
		
		transactionNestingLevel++;
	}

	/**
	 * <b>IMPORTANT</b><br />
	 * In order to maximize performance, all transactions must be marked.
	 */
	public synchronized void commit() {
		
		// A commit with no open transaction does nothing. Only the outermost commit writes,
		// synchronously through Editor.commit.
		if ((transactionNestingLevel > 0) && (--transactionNestingLevel == 0)) {
			editor.commit();
			editor = null;
		}
	}

	/**
	 * <b>IMPORTANT</b><br />
	 * In order to maximize performance, all transactions must be marked.
	 */
	public synchronized void rollback() {
		
		// Pending changes are discarded by dropping the editor without committing
		if ((transactionNestingLevel > 0) && (--transactionNestingLevel == 0)) {
			// A nested rollback only lowers the level. Edits already in the shared editor are
			// still written if an outer commit follows.
			editor = null;
		}
	}
}
