package com.daltario.datausage.usage.byapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.daltario.datausage.util.TechParamsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class holds past data usage information of apps.
 * 
 * Samples older than a given number of seconds are dropped from the log.
 *
 */

@SuppressLint("UseSparseArrays")
public class AppUsageLog {

	/**
	 * Samples are kept in ascending timestamp order; purgeOldSamples() stops at the first sample
	 * it keeps and relies on that order.
	 */
	private static final String TAG = "3gw.AppUsageLog";
	
	private Context context;
	private String id, storageKey;
	private ArrayList<LogSample> samples;
	private int maxSecondsKept;
	private static final int DEFAULT_MAX_SECONDS_KEPT = 60;
	
	private InstalledAppsMgr installedAppsMgr;
	
	
	/** corresponds to a point in time, and contains data traffic information since the last sample
	 */
	public static class LogSample {
		long timestampMs;
		long globalRxDelta,globalTxDelta;
		/**
		 * Sums of every addAppMeasurement() call on this sample, whether or not the app is
		 * installed; deleteUsageDataForApp() subtracts from them.
		 */
		long sigmaAppTx, sigmaAppRx; // sigma of app usages levels => Sigma_App Rx,Tx
		Map <Integer,AppUsageSample> appUsageMap;
		
		LogSample(long t, long globalRx, long globalTx) {
			timestampMs = t;
			globalRxDelta = globalRx;
			globalTxDelta = globalTx;
			sigmaAppTx = 0;
			sigmaAppRx = 0;
			appUsageMap = new HashMap<Integer,AppUsageSample>();
		}
		
		/**
		 * A second call with the same uid replaces the map entry, but both calls are added to the
		 * sums.
		 */
		public synchronized void addAppMeasurement(int uid, long rx, long tx) {
			AppUsageSample s = new AppUsageSample(uid,rx,tx,timestampMs);
			appUsageMap.put(uid,s);
			sigmaAppRx += rx;
			sigmaAppTx += tx;
		}
		
		/**
		 * Never returns null: a uid missing from this sample gives a zero entry with the sample's
		 * timestamp, and that entry is not stored.
		 */
		public AppUsageSample getAppUsageSample(int uid) {
			AppUsageSample result = appUsageMap.get(uid);
			if (result == null) {
				result = new AppUsageSample(uid, 0, 0, timestampMs);
			}
			return result;
		}
	}
		
	private static class AppUsageSample {
		int uid;
		long rxDelta,txDelta;
		long timestampMs;
		
		AppUsageSample(int uid, long rx, long tx, long t) {
			this.uid = uid;
			this.rxDelta = rx;
			this.txDelta = tx;
			this.timestampMs = t;
		}
	}
	
	
	/** returns the aggregated bytes usage by app for a set of samples in the log (and also: global usage by all consumer apps, and UFO).
	 * 
	 *
	 */
	public static class ConsumerAppList {
		long sinceMs;
		long sigmaAppRx, sigmaAppTx;
		long sigmaGlobalRx, sigmaGlobalTx;
		long ufoRx, ufoTx;
		long ufoChangeSinceLastRefresh;
		List<AppUsage> appUsageList;
		
		/**
		 * UFO traffic is global minus app traffic, floored at 0. For example, global rx 1000 and
		 * apps 700 gives ufoRx 300; apps 1200 gives 0.
		 */
		public ConsumerAppList(long t, long sigmaAppRx, long sigmaAppTx, long sigmaGlobalRx, long sigmaGlobalTx, long ufoChangeSinceLastRefresh, List<AppUsage> list) {
			this.sinceMs = t;
			this.sigmaAppRx = sigmaAppRx;
			this.sigmaAppTx = sigmaAppTx;
			this.sigmaGlobalRx = sigmaGlobalRx;
			this.sigmaGlobalTx = sigmaGlobalTx;
			this.ufoRx = Math.max(sigmaGlobalRx - sigmaAppRx, 0);
			this.ufoTx = Math.max(sigmaGlobalTx - sigmaAppTx, 0);
			this.ufoChangeSinceLastRefresh = ufoChangeSinceLastRefresh;
			this.appUsageList = list;
		}
	}
	
	/** holds information for each app that consumed data over a set of samples */
	public static class AppUsage {
		public int uid;
		public long rxBytes, txBytes;
		public long changeSinceLastRefresh; // increase (rx+tx) byte level since last refresh (since previous sample)
		
		public AppUsage(int uid, long rx, long tx, long change) {
			this.uid = uid;
			this.rxBytes = rx;
			this.txBytes = tx;
			this.changeSinceLastRefresh = change;
		}
		
		AppUsage(int uid) {
			this(uid,0,0,0);
		}
	}
	
	/**
	 * @param context Android context
	 * @param groupId identifies the log (also used to build its storage key)
	 */
	public AppUsageLog(Context context, String groupId) {
		this(context, groupId, DEFAULT_MAX_SECONDS_KEPT); 
	}
	
	public AppUsageLog(Context context, String groupId, int maxSecondsKept) {
		this.id = groupId;
		// Logs built with the same groupId share this key, so each overwrites the other's saved
		// state.
		this.storageKey = "UBA_LOG_SAMPLES_" + groupId;
		this.context = context;
		this.maxSecondsKept = maxSecondsKept;
		this.samples = new ArrayList<LogSample>();
		this.installedAppsMgr = InstalledAppsMgr.createOrGetInstance(context);
	}
	
	public String getId() {	return this.id; }

	/** returns the current log as an array list (ordered by ascending timestamp).<br>
	 * (copy: modifying the list does not modify the log) */
	public synchronized List<LogSample> getSamples() { return new ArrayList<LogSample>(this.samples); }
	
	/** resets the Log to an empty state*/
	public synchronized void reset() { this.samples.clear(); }
	
	/** create a new log sample: 
	 * 		 <ul>
	 * 			<li>for now it is empty</li>
	 * 			<li>data usage for each app will be added later on, via LogSample.addAppMeasurement()</li>
	 * 		</ul>
	 * */
	public synchronized LogSample createAndAddSample(long t, long rxDelta, long txDelta) {
		// Appended at the end with no order check, so t must not be lower than the last sample's
		// timestamp. Otherwise purging can stop early and keep expired samples.
		LogSample s = new LogSample(t, rxDelta, txDelta);
		this.samples.add(s);
		return s;
	}
	
	/**
	 * builds <b>a list of consumer apps</b> from the current log
	 * 
	 *     <ul>
	 *      <li> considers only apps that are currently installed </li>
	 *     	<li> returns traffic data aggregated over all samples of this log</li>
	 *	</ul> 
	 * 
	 * @param sortByDecreasingTotalVolume if true, the returned apps list is sorted by decreasing total traffic volume
	 */
	public synchronized ConsumerAppList getConsumerAppList(boolean sortByDecreasingTotalVolume) {
		long ufoChangeSinceLastRefresh = 0; // traffic of the latest sample not attributed to any app
		 
		// must trim the oldest samples before retrieving the content
		purgeOldSamples();

		// init processing
		Map<Integer,AppUsage> usageByApp = new HashMap<Integer,AppUsage>();
		long sigmaAppRx=0, sigmaAppTx=0, sigmaGlobalRx=0, sigmaGlobalTx=0, tFirstSample=0;
		
		// accumulates traffic for each installed app, over the entire set of samples
    	for (LogSample sample : samples) {
    		// Taken from the oldest sample left after the purge. It stays 0 when the log is empty.
    		if (tFirstSample == 0) { tFirstSample = sample.timestampMs; }
    		sigmaGlobalRx += sample.globalRxDelta;
    		sigmaGlobalTx += sample.globalTxDelta;
    		for (AppUsageSample appSample : sample.appUsageMap.values()) {
    			int uid = appSample.uid;
    			// Traffic of apps not currently installed is left out of the app sums, so
    			// ConsumerAppList counts it as UFO.
    			if (installedAppsMgr.isAppInstalled(uid)) {
    				
    				// get or allocate app usage entry
    				
    				AppUsage stats = usageByApp.get(uid);
    				if (stats == null) {
    					stats = new AppUsage(uid);
        				usageByApp.put(uid,stats);
    				}
    				        				    			    				
    				// accumulate traffic data
    				
    				long rx = appSample.rxDelta, tx = appSample.txDelta;
    				stats.rxBytes += rx;
    				stats.txBytes += tx;
    				sigmaAppRx += rx; sigmaAppTx += tx;
    			}
    		}
		}
    	List<AppUsage> appUsageList = new ArrayList<AppUsage>(usageByApp.values());
    	
		// compute "since last update" values for each app
    	
    	int sampleCnt = samples.size();
    	if (sampleCnt > 0) {
    		LogSample lastSample = samples.get(sampleCnt-1);
    		for (AppUsage appUsage : appUsageList) {
    			AppUsageSample sample = lastSample.getAppUsageSample(appUsage.uid);
    			// An app with no entry in the last sample gets 0 here, even if earlier samples
    			// hold traffic for it.
    			appUsage.changeSinceLastRefresh = sample.rxDelta + sample.txDelta;
    		}
    		// Unlike ufoRx/ufoTx, this uses the sample's own sums, which include apps that are no
    		// longer installed. It is floored at 0.
    		ufoChangeSinceLastRefresh = Math.max(lastSample.globalRxDelta + lastSample.globalTxDelta - lastSample.sigmaAppRx - lastSample.sigmaAppTx, 0);
    	}
    	// sort by decreasing total traffic
    	if (sortByDecreasingTotalVolume) {
			sortAppUsageList(appUsageList);
		}
    	return new ConsumerAppList(tFirstSample, sigmaAppRx, sigmaAppTx, sigmaGlobalRx, sigmaGlobalTx, ufoChangeSinceLastRefresh, appUsageList);
	}
	

	/**
	 * sorts the list of apps used by decreasing volume of data
	 * @param appUsageList a list of apps used
	 */
	public static void sortAppUsageList(List<AppUsage> appUsageList) {
		Collections.sort(appUsageList,
				new Comparator<AppUsage>() {
					@Override
					public int compare(AppUsage entry1, AppUsage entry2) {
						// The difference is kept in a long and mapped to -1/0/1 rather than cast
						// to int, so large volumes cannot truncate into the wrong sign. entry2
						// minus entry1 gives descending order.
						long diff = (entry2.rxBytes + entry2.txBytes) - (entry1.rxBytes + entry1.txBytes);
						return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
					}
				}
		);
	}
	
	/** sets the maximum period, in seconds, that samples will be kept in the log */
	public void setMaxSecondsKept(int maxSeconds) {
		// Purging happens at once only when the period shrinks. Growing it cannot bring back
		// samples that are already purged.
		boolean purgeFromOldestSample = maxSeconds < this.maxSecondsKept;
		this.maxSecondsKept = maxSeconds;
		if (purgeFromOldestSample) {
			purgeOldSamples();
		}
	}
	
	/** returns the maximum period, in seconds, that samples will be kept in the log */
	public int getMaxSecondsKept() { return maxSecondsKept; }
	
	/** removes oldest samples as needed so to keep the max duration period maxSecondsKept */
	public void purgeOldSamples() { purgeOldSamples(System.currentTimeMillis()); }
	
	/** removes from log all logs samples older than (refTimeMillis - maxSecondsKept)
	 * @param refTimeMillis a time used as a reference to determine which are the oldest samples */
	private synchronized void purgeOldSamples(long refTimeMillis) {
		// The product is computed in int, so maxSecondsKept must stay below 2147484 seconds.
		// Example: refTimeMillis 100000 and 60 s give tmin 40000.
		long tmin = refTimeMillis - maxSecondsKept * 1000;
		Iterator<LogSample> iter = samples.iterator();
		while (iter.hasNext()) {
			LogSample s = iter.next();
			// Only samples strictly older than tmin are removed; a sample exactly at tmin is kept.
			if (s.timestampMs < tmin) {
				iter.remove();
			} else { break; } // assumes samples are stored in chronological order, with the latest sample being the last in the list
		}
	}
	
	/**
	 * Deletes all traffic associated to a consumer app from the samples of this log.
	 * 
	 * The app's traffic is also removed from the per-sample sums of app traffic.
	 * 
	 * @param uid the uid of the app that must be hidden
	 * @param adjustGlobalCounters if true, the app's traffic is also subtracted from the global byte counters of each sample
	 */
	public synchronized void deleteUsageDataForApp(int uid, boolean adjustGlobalCounters) {
		
		Log.e(TAG, String.format("deleteUsageDataForApp(uid=%d,  adjustGlobalUsage=%s)", uid, adjustGlobalCounters));
		
    	for (LogSample sample : samples) {
    		Map <Integer,AppUsageSample> sampleMap = sample.appUsageMap;
    		AppUsageSample appSample = sampleMap.get(uid);
			if (appSample != null) {
				// Removing the app from the per-sample sums turns its traffic into UFO traffic.
				// Also adjusting the global counters removes it from the totals altogether.
				sample.sigmaAppRx -= appSample.rxDelta;
				sample.sigmaAppTx -= appSample.txDelta;
				if (adjustGlobalCounters) {
					sample.globalRxDelta -= appSample.rxDelta;
					sample.globalTxDelta -= appSample.txDelta;
				}
    			sampleMap.remove(uid);
    		}
    	}
	}

	/** saves the log's samples (as CSV text) in the tech params */
	public synchronized void saveState() {
		TechParamsHelper.storeStringParam(context, storageKey, serializeSamplesToCsv(samples));
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "saved state.");
	}
	
	public synchronized boolean restoreState() {
		boolean hasStateBeenRestored;
		// The null default is how "nothing saved yet" is told apart from a stored log.
		String storedStateText = TechParamsHelper.loadStringParam(context, storageKey, null);
		if (storedStateText == null) {
			if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "no state to restore.");
			hasStateBeenRestored = false;
		} else {
			// Replaces the whole list. If Long.valueOf throws on a malformed value, the exception
			// leaves this method and the current samples are kept.
			samples = deserializeSamplesFromCsv(storedStateText);
			if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "restored state.");
			// Restored samples are aged against the current time, so a log restored long after
			// saving may come back empty.
			purgeOldSamples();
			hasStateBeenRestored = true;
		}
		return hasStateBeenRestored;
	}
	
	
	
	/**
	 * CSV format: one line per sample, lines separated by '\n'.
	 * 
	 * - sample timestamp (ms)
	 * - global Rx bytes
	 * - global Tx bytes
	 * - app uid 1
	 * - app Rx bytes 1
	 * - app Tx bytes 1
	 * - sample timestamp #1
	 * ... [repeat for each app]
	 * - app uid N
	 * - app Rx bytes N
	 * - app Tx bytes N
	 * - sample timestamp #N
	 * 
	 */
	private synchronized String serializeSamplesToCsv(List<LogSample> samples) {
    	// Rows are joined by '\n' with no trailing newline. The per-sample app sums are not
    	// written; they are rebuilt on restore.
    	StringBuffer b = new StringBuffer();
    	for (LogSample sample : samples) {
    		if (b.length() > 0) { b.append('\n'); }
    		
    		// sample row : timestamp, rx & tx bytes
    		b	.append(Long.toString(sample.timestampMs)).append(',')
    			.append(Long.toString(sample.globalRxDelta)).append(',')
    			.append(Long.toString(sample.globalTxDelta));
    		
    		
    		// one group of four values per app, where we repeat the timestamp value for each app
    		for (AppUsageSample appSample : sample.appUsageMap.values()) {
    			// App groups follow HashMap iteration order, which has no meaning for the format.
    			b	.append(',')
					.append(Integer.toString(appSample.uid)).append(',').append(Long.toString(appSample.rxDelta)).append(',').append(Long.toString(appSample.txDelta)).append(',')
					.append(Long.toString(appSample.timestampMs));
			}
		}
		return b.toString();
	}
	
	/**
	 * log samples are parsed according to the format described at serializeSamplesToCsv()
	 * 
	 * @param csv the serialized list of samples in a csv format
	 */
	private synchronized ArrayList<LogSample> deserializeSamplesFromCsv(String csv) {
		ArrayList<LogSample> samples = new ArrayList<LogSample>();
		for (String row: csv.split("\n")) { // for loop = rows = samples
			int cellCnt, lastCell, cell;
			String[] vals = row.split(",");
			// A row needs at least timestamp, rx and tx; shorter rows are skipped.
			if ((cellCnt = vals.length) < 3) {
				Log.w(TAG, "deserializeSamplesFromCsv: Invalid serialized line => ignored");
			} else { // line format ok
				
				// sample data
				
				cell = 0;
				long timestampMs = Long.valueOf(vals[cell++]);
				long globalRxDelta = Long.valueOf(vals[cell++]);
				long globalTxDelta = Long.valueOf(vals[cell++]);
								
				int fieldCntPerApp = 4;
				// Example: 10 cells leave 7 app values. 7 % 4 = 3, so cellCnt becomes 7 and one
				// app group is read.
				int trailingElemCnt = (cellCnt-3) % fieldCntPerApp;
				if (trailingElemCnt != 0) {
					if (Log.isLoggable(TAG, Log.WARN)) {
						Log.w(TAG, String.format("deserializeSamplesFromCsv: value count (%d) is not a multiple of 4 => adjusted", cellCnt-3));
					}
					cellCnt -= trailingElemCnt; // drop last elements
				}
				lastCell = cellCnt;
				LogSample sample = new LogSample(timestampMs,globalRxDelta,globalTxDelta);
				samples.add(sample);
				
				// measurements by app
				
				for (; cell < lastCell;) {
					int uid = Integer.valueOf(vals[cell++]);
					long rxDelta = Long.valueOf(vals[cell++]);
					long txDelta = Long.valueOf(vals[cell++]);
					long appTimestampMs = Long.valueOf(vals[cell++]);
					// Checked only when assertions are enabled. Otherwise the stored per-app
					// timestamp is ignored and the sample's timestamp is used.
					assert timestampMs == appTimestampMs;
					// Rebuilds sigmaAppRx/sigmaAppTx, which are not part of the CSV.
					sample.addAppMeasurement(uid,rxDelta,txDelta);
				}
			}
		}
		return samples;
	}
	
}
