package com.daltario.datausage.usage.byapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.net.AndroidNetworkStatsAdapter;
import com.daltario.datausage.net.NetHelper;
import com.daltario.datausage.util.TimeChangeDetector;
import com.daltario.datausage.util.Util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Manager of the 'XxLastNsDay' values used to calculte per-app current bytes transfer rates, per network type.<p>
 * These are today's per-app rx and tx values as got from NetworkStats.
 */
@SuppressLint("UseSparseArrays")
@TargetApi(Build.VERSION_CODES.M)
public class AppXxLastNsDayMgr implements InstalledAppsMgr.AppInstallListener, TimeChangeDetector.Listener {


	private static final String TAG = "3gw." + AppXxLastNsDayMgr.class.getSimpleName();


	// List of all network types for which an "XxLastNsDay" must be stored.
	private static final int[] SUPPORTED_NETWORK_TYPES = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIMAX};

	// Just a value to be interpreted as "TRAFFIC_UNKNOWN"
	private static final long TRAFFIC_UNDETERMINED = -1;

	/**
	 * Shared by every undetermined entry placed in the maps. Its fields are public, so assigning
	 * them would change all those entries at once.
	 */
	public static final AppXxLastNsDay XX_LAST_UNDETERMINED = new AppXxLastNsDay(TRAFFIC_UNDETERMINED, TRAFFIC_UNDETERMINED);


	private static AppXxLastNsDayMgr singleton = null;
		
	private Context context;
	private InstalledAppsMgr installedAppsMgr;
	
	private long mapDayDateMs;
	private Map<Integer,Map<Integer,AppXxLastNsDay>> map;  // map key = networkType,  value = a map (key=appUid, value=AppXxLastNsDay)

	private AppXxLastNsDayDao dao;
	private AndroidNetworkStatsAdapter androidNetworkStatsAdapter;

	private AppUsageMapCache appUsageMapCache;


	/**
	 * Creates the AppXxLastNsDayMgr singleton.
	 *
	 * @param context     our context
	 * @param installedAppsMgr		 our helper class
	 * @param timeChangeDetector our helper class
	 */
	// Only one AppXxLastNsDayMgr can be created		
	public static synchronized AppXxLastNsDayMgr createOrGetInstance(Context context, InstalledAppsMgr installedAppsMgr, TimeChangeDetector timeChangeDetector) {
		if(singleton == null) {
			singleton = new AppXxLastNsDayMgr(context, installedAppsMgr, timeChangeDetector);
		}
		return singleton;
	}

	/**
	 * Returns the AppXxLastNsDayMgr singleton.
	 *
	 * @return  the singleton
	 */
	// Only one AppXxLastNsDayMgr can be created
	public static synchronized AppXxLastNsDayMgr getInstance() {
		if(singleton == null) {
			throw new G3WatchdogException(TAG, "Can't get AppXxLastNsDayMgr singleton:   not created yet.");
		}
		return singleton;
	}

	/**
	 * @param context     our context
	 * @param installedAppsMgr		 our helper class
	 * @param timeChangeDetector our helper class
	 */
	private AppXxLastNsDayMgr(Context context, InstalledAppsMgr installedAppsMgr, TimeChangeDetector timeChangeDetector) {

		// The application context is kept rather than the caller's context.
		this.context = context.getApplicationContext();
		this.installedAppsMgr = installedAppsMgr;
		this.androidNetworkStatsAdapter = new AndroidNetworkStatsAdapter(context);
		this.appUsageMapCache = new AppUsageMapCache();

		// Load from storage : map key=NetworkType,  value=a map (key=appUid, value=AppXxLastNsDay)
		this.dao = AppXxLastNsDayDao.createOrGetInstance(context);
		// The map always belongs to the day starting at mapDayDateMs. Every store() writes under
		// that day's key.
		this.mapDayDateMs = Util.getStartOfDayDateMs(System.currentTimeMillis());
		this.map = this.dao.load(mapDayDateMs);

		// Nothing stored for today, or the stored map failed to parse. Start with undetermined
		// values for all installed apps and persist them at once.
		if(this.map == null) {
			this.map = createMapInitToUndetermined();	// nothing stored for today yet
			store();
		}
		
		installedAppsMgr.registerListener(this, true);
		timeChangeDetector.registerTimeChangeListener(this);
	}
	
	public synchronized void initAllAppXxLastsToUndetermined() {

		this.map = createMapInitToUndetermined();

		// No need to store => to be called only when store() method follows
	}	

   /**
    * Stores to storage layer (to survive to app process kill !)
    */
   public synchronized void store() {
   	    this.dao.store(this.mapDayDateMs, this.map);
   }

   /**
    * @param persist  whether the new values are stored
    */
   public synchronized void initAppXxLastForAllApps(boolean persist) {
       // The outer transaction turns the per-type calls' store() and commit() pairs into
       // nesting-level changes only. Everything is written once, at the commit below.
       if(persist) this.dao.startTransaction();
       try {
           boolean useNetworkStats = AndroidNetworkStatsAdapter.canCurrentlyBeUsedOnThisDevice(this.context);
           // Without NetworkStats every entry becomes undetermined. With persist, this is stored
           // at the end.
           if(useNetworkStats) {
               for(int networkType : this.map.keySet()) {
                   initAppXxLastForAllApps(networkType, persist);
               }
           }
           else {
               initAllAppXxLastsToUndetermined();
           }
       } catch (Throwable e) {
       	   // Any failure is swallowed here. The stored copy keeps its previous value, while the
       	   // in-memory map keeps whatever was already changed.
       	   if(persist) this.dao.rollback();
           return;
       }
       if(persist) {
            // we have ALL "xxLast" values calculated => store() called ONCE !  
 	        store();
            this.dao.commit();
       }
   }
   
   /**
    * Only initializes the registered apps map currently valid for this object in-memory instance.
    * @param networkType  the network type
    * @param persist  whether the new values are stored
    */
   public synchronized void initAppXxLastForAllApps(int networkType, boolean persist) {
        if(persist) this.dao.startTransaction();
        try {
            Map<Integer,AppXxLastNsDay> mapForNetworkType = this.map.get(networkType);
            // Unsupported types have no inner map and are left untouched.
            if(mapForNetworkType != null) {
                // Cleaning of previous map data
                mapForNetworkType.clear();
                
                // ALL registered apps
	   	        for(InstalledAppsMgr.AppDesc appDesc : this.installedAppsMgr.getInstalledAppsList()) { 
	   	        	// Only installed apps are re-added after clear(), so entries for other uids
	   	        	// are dropped.
	   	        	initAppXxLast(appDesc.uid, networkType);
	   	        }
            }
        } catch (Throwable e) {
       	   if(persist) this.dao.rollback();
            // Rethrown, so that a caller storing all types stores none of a half-built map.
            throw e;
        }
        if(persist) {
             // we have ALL "xxLast" values calculated => store() called ONCE !  
  	         store();
             this.dao.commit();
        }
   }
   
   public synchronized void initAppXxLast(int appUid) {
	   for(int networkType : SUPPORTED_NETWORK_TYPES) {
		   initAppXxLast(appUid, networkType);
	   }
   }
   
   /**
    * Only initializes the registered apps map currently valid for this object in-memory instance.
    * @param appUid  the app UID
    * @param networkType  the network type
    */
   public synchronized void initAppXxLast(int appUid, int networkType) {
	    Map<Integer,AppXxLastNsDay> mapForNetworkType = this.map.get(networkType);
	    if(mapForNetworkType != null) {
            AppXxLastNsDay xxLast;
			long[] todayAppUsage = getTodayAppUsageFromNetworkStats(appUid, networkType);
			// Null comes from three cases: no stats UID, NetworkStats unusable, or no stats for
			// the type. The app is then marked undetermined rather than zero.
			if(todayAppUsage != null) {
                xxLast = new AppXxLastNsDay(todayAppUsage[0], todayAppUsage[1]);
            }
            else {
				xxLast = XX_LAST_UNDETERMINED;
            }
			
			// Set the new value in map
			mapForNetworkType.put(appUid, xxLast);
	    }

	   	// No need to store => to be called only when store() method follows
   }

	public synchronized AppXxLastNsDayMgr.AppXxLastNsDay getXxLastForApp(int appUid, int networkType) {
		Map<Integer,AppXxLastNsDay> mapForNetworkType = this.map.get(networkType);
		AppXxLastNsDay xxLast;
		if(mapForNetworkType == null) {
			xxLast = null;
		}
		else {
			xxLast = mapForNetworkType.get(appUid);
			// An app missing from the map but known as installed is added for all supported types,
			// and the map is stored. The result stays null for unknown apps and for unsupported
			// network types.
			if(xxLast == null) {
				// We have to add the new app
				InstalledAppsMgr.AppDesc appDesc = this.installedAppsMgr.getAppDescForUid(appUid);
				if(appDesc != null) {
					// Add the new app to map with initialized "xxLast" values
					onAppRegistered(appDesc, false, false);
					xxLast = mapForNetworkType.get(appUid);
				}
            }
        }
		return xxLast;
	}

	/**
	 * Changes memory only; callers call store() to persist. Unsupported network types are ignored.
	 */
	public synchronized void setXxLastForApp(int appUid, int networkType, long rxLast, long txLast) {
		Map<Integer,AppXxLastNsDay> mapForNetworkType = this.map.get(networkType);
		if(mapForNetworkType != null) {
			mapForNetworkType.put(appUid, new AppXxLastNsDay(rxLast, txLast));
		}
	}


	// InstalledAppsMgr.AppInstallListener interface
	@Override
	public synchronized void onAppRegistered(InstalledAppsMgr.AppDesc appDesc, boolean replacing, boolean movedFromSdCard) {	
		// Replacing an app or moving it from the SD card keeps its existing values, and nothing is
		// stored.
		if( replacing ||
		    movedFromSdCard // nothing changes if movedFromSdCard
		 ) {
		    return;
        }

		initAppXxLast(appDesc.uid);

        store();
	}

	@Override
	public synchronized void onAppUnregistered(int appUid) {
		deleteAppXxLastForApp(appUid);
		
        store();
	}

	// TimeChangeDetector.Listener interface
	@Override
	public synchronized void onTimeChanged(TimeChangeDetector.TimeChangeCause cause) {
        // After a clock change, every previous value is replaced by undetermined and the result is
        // persisted.
        initAllAppXxLastsToUndetermined();
        
        store();
	}

	@Override
	public synchronized void onDayChanged(Calendar oldDayAt00h00, Calendar newDayAt00h00 ) {
		long newDayDateMs;	
		Map<Integer,Map<Integer,AppXxLastNsDay>> newMap;
		// Forward: the new day's values start at 0. Backward: they are undetermined. Same day:
		// nothing changes, in memory or in storage.
		if( newDayAt00h00.after(oldDayAt00h00) ) {
			// Day has been FORWARDED
			newDayDateMs = newDayAt00h00.getTimeInMillis();

			newMap = createMapInitToZero();  // we init XxLast values to 0
		}
		else {
			// Day has been REWINDED => this is a backward time change
			if(newDayAt00h00.before(oldDayAt00h00) ) {
				newDayDateMs = newDayAt00h00.getTimeInMillis();

				newMap = createMapInitToUndetermined();
			}
			else {
				// Same day => nothing to do
				return;
			}
		}

		// Store new XxLast value to the new map day
		this.dao.store(newDayDateMs, newMap);
		
		// Then cleanup all other mappings, previous days
		this.dao.clearExcept(newDayDateMs);
		
		// Now that we have updated day mapping on storage layer => Change current in-memory map for new values
		this.map = newMap;
		this.mapDayDateMs = newDayDateMs;  
	}	


	private Map<Integer,Map<Integer,AppXxLastNsDay>> createMapInitToZero() {
		return createMap(0);
	}

	private Map<Integer,Map<Integer,AppXxLastNsDay>> createMapInitToUndetermined() {
		return createMap(TRAFFIC_UNDETERMINED);
	}

	/**
	 * @param initValue  the rx and tx value of every installed app
	 * @return the new map, for all supported network types
	 */
	private Map<Integer,Map<Integer,AppXxLastNsDay>> createMap(long initValue) {
		// Each supported type gets an inner map with every installed app at rx=tx=initValue, using
		// a separate instance per entry.
		Map<Integer,Map<Integer,AppXxLastNsDayMgr.AppXxLastNsDay>> map = new HashMap<>();
		Map<Integer,AppXxLastNsDayMgr.AppXxLastNsDay> mapForNetworkType;
		AppXxLastNsDayMgr.AppXxLastNsDay xxlast;
		for(int networkType : SUPPORTED_NETWORK_TYPES) {
			mapForNetworkType = new HashMap<>();
			for(InstalledAppsMgr.AppDesc appDesc : this.installedAppsMgr.getInstalledAppsList()) {
				xxlast = new AppXxLastNsDayMgr.AppXxLastNsDay(initValue, initValue);
				mapForNetworkType.put(appDesc.uid, xxlast);
			}
			map.put(networkType, mapForNetworkType);
		}
		return map;
	}

	/**
	 * Gets today app usage from NetworkStats.
	 *
	 * @param appUid  the app UID
	 * @param networkType  the network type
	 * @return the 2 'long' elements array as : [0]=rx, [1]=tx
	 */
	private synchronized long[] getTodayAppUsageFromNetworkStats(int appUid, int networkType) {
		// A tethering pseudo-app yields null while that tethering is off, so it gets no stats.
		Integer nsAppUid = getNsAppUid(appUid, false);
		if(nsAppUid == null) { // no NetworkStats UID for this app (tethering not active)
			return null;
		}

		Map<Integer,long[]> mapForNetworkType;

		// First, try getting it from cache
		// Note: cache expiration date is NOT reset when stats are read from cache
		mapForNetworkType = this.appUsageMapCache.get(networkType);
		// Stats for one network type are fetched once and reused by all apps for 1 s. Reads do not
		// extend that second.
		if(mapForNetworkType == null) {
			// cache invalid at this time : get stats from android API

			if(!AndroidNetworkStatsAdapter.canCurrentlyBeUsedOnThisDevice(this.context)) {
                return null;
            }

            long nowMs = System.currentTimeMillis();
            long startTimeMs = Util.getStartOfDayDateMs(nowMs) ;
            // Stats cover the span from the start of today up to now.
            long endTimeMs = Math.min(nowMs, Util.getEndOfDayDateMs(nowMs)); // never past the end of today

			mapForNetworkType = this.androidNetworkStatsAdapter.getUsageByApp(networkType, startTimeMs, endTimeMs);
			if(mapForNetworkType == null) {
                // no stats available for this network type
                return null;
            }

            // update cache with current valus
			this.appUsageMapCache.set(networkType, mapForNetworkType, nowMs);
        }

		// Null when the stats have no entry for this UID.
		return mapForNetworkType.get(nsAppUid);
	}

	/**
	 *
	 * @param appUid  the app UID
	 * @param ignoreCurrentTetheringState if <code>true</code>, the "tethering not currently activated"
	 *                                    state will be ignored for pseudo-apps additional "tethering"
	 *
	 * @return the per-app NetworkStatsAdapter App UID to be used for the given appUid, or <code>null</code>
	 * 		   if stats cannot be got for it.
	 */
	public Integer getNsAppUid(int appUid, boolean ignoreCurrentTetheringState) {
		// The three tethering pseudo-apps share UID -5. Each therefore gets the combined tethering
		// traffic, not its own share.
		Integer nsAppUid = null;
		// Tethering pseudo-apps are all mapped to the NetworkStats tethering UID (-5)
		switch (appUid) {
			case InstalledAppsMgr.WIFI_TETHERING_UID:	// tethering via Wi-Fi
				if(ignoreCurrentTetheringState || NetHelper.isTetheringViaWifi(this.context)) {
					nsAppUid = AndroidNetworkStatsAdapter.NETWORKSTATS_UID_TETHERING;
				}
				break;
			case InstalledAppsMgr.USB_TETHERING_UID:	// tethering via USB
				if(ignoreCurrentTetheringState || NetHelper.isTetheringViaUsb(this.context)) {
					nsAppUid = AndroidNetworkStatsAdapter.NETWORKSTATS_UID_TETHERING;
				}
				break;
			case InstalledAppsMgr.BLUETOOTH_TETHERING_UID:	// tethering via Bluetooth
				if(ignoreCurrentTetheringState || NetHelper.isTetheringViaBluetooth(this.context)) {
					nsAppUid = AndroidNetworkStatsAdapter.NETWORKSTATS_UID_TETHERING;
				}
				break;
			default:
				nsAppUid = appUid;
				break;
		}
        return nsAppUid;
    }

	/**
	 * @param appUid  the app UID
	 */
	private synchronized void deleteAppXxLastForApp(int appUid) {
		for(int networkType : SUPPORTED_NETWORK_TYPES) {
			deleteAppXxLastForApp(appUid, networkType);
        }
	}
	
	/**
	 * @param appUid  the app UID
	 * @param networkType  the network type
	 */
	private synchronized void deleteAppXxLastForApp(int appUid, int networkType) {
		Map<Integer,AppXxLastNsDay> mapForNetworkType = this.map.get(networkType);
		if(mapForNetworkType != null) {
			mapForNetworkType.remove(appUid);
		}
	}


	/**
	 * An app's rx and tx for today as got from NetworkStats. -1 in both means undetermined.
	 */
	public static class AppXxLastNsDay {
		@SuppressWarnings("synthetic-access")
		AppXxLastNsDay(long rx, long tx) {
			this.rx = rx;
			this.tx = tx;
		}

		public long rx;
		public long tx;
	}


	private class AppUsageMapCache {

		/**
		 * An entry set at t=5000 ms is served up to t=6000 ms and is removed by the first get
		 * after that.
		 */
		static final long EXPIRATION_DELAY_MS = 1_000L;

		class Entry {
			Map<Integer,long[]> map;
			long timestampMs;
			Entry(Map<Integer,long[]> map, long timestampMs) {
				this.map = map;
				this.timestampMs = timestampMs;
			}
		}

		Map<Integer,Entry> caches = new HashMap<>();

		synchronized Map<Integer,long[]> get(int networkType) {
			Map<Integer,long[]> map = null;
			Entry entry = this.caches.get(networkType);
			if(entry != null) {
				if(System.currentTimeMillis() > entry.timestampMs + EXPIRATION_DELAY_MS) {
					// invalidate it
					invalidate(networkType);
				}
				else {
					map = entry.map;
				}
			}
			return map;
		}

		synchronized void set(int networkType, Map<Integer,long[]> map, long timestampMs) {
			this.caches.put(networkType, new Entry(map, timestampMs));
		}

		synchronized void invalidate(int networkType) {
			this.caches.remove(networkType);
		}
	}

}
