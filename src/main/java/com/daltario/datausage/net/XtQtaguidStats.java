package com.daltario.datausage.net;

import android.content.Context;
import android.os.Build;

import com.daltario.datausage.Constants;
import com.daltario.datausage.usage.byapp.InstalledAppsMgr;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * Reads traffic info from <code>/proc/net/xt_qtaguid/stats</code>.
 */
public class XtQtaguidStats implements UsageByAppStatsSource {
	
	/**
	 * Only read on Android 4.0 (SDK 14) and later; earlier levels never open it.
	 */
	public static final String FILE_PATH = "/proc/net/xt_qtaguid/stats";
	
	private static final String TAG = "3gw.XtQtaguidStats";
	
	public static String ID = "XtQtaguidStats";
	/**
	 * Shared array handed out by getDetailedTrafficNumbersForApp for every missing interface or
	 * uid, so callers must not write into it or every later zero result changes.
	 */
	private static final long[] ZERO_TRAFFIC = new long[] {0, 0, 0, 0};
	/**
	 * Interface name -> uid -> {rx BG, tx BG, rx FG, tx FG} in bytes. It is null before the first
	 * refresh and after a refresh that hit an IOException.
	 */
	private Map<String, Map<Integer, long[]>> appTrafficNumbersMap = null;
	private boolean areStatsAvailable;

	public XtQtaguidStats(Context context) {
		// we need the 3G Watchdog uid to filter out its own traffic
		InstalledAppsMgr installedAppsMgr = InstalledAppsMgr.createOrGetInstance(context);
		int g3wUid = installedAppsMgr.get3GWatchdogUid();
		areStatsAvailable = checkStatsAvailability(g3wUid);
	}

	/**
	 * True only when the SDK is 14 or higher, the file parses, and on some interface a uid other
	 * than g3wUid has a non-zero sum of its four counters. If every other uid shows zero, the
	 * source is treated as unavailable.
	 */
	private boolean checkStatsAvailability(int g3wUid) {

		boolean areStatsAvailable = false;
		
		if (Constants.androidSdkLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {	// further checks only for Android 4.0 (ICS) or superior
			
			// check if stats are available in /proc/net/xt_qtaguid/stats
			if (refresh()) {
				
				Set<String> interfaces = appTrafficNumbersMap.keySet();
				
				// FIXME: find best interface name instead of looping through all of them...
				for (String ifaceName : interfaces) {
					if (areStatsAvailable) {
						break;
					} else {
						// check if detailed stats are available for any app traffic
						
						// if all numbers are zeros for each app then we ignore this source of data
						Map<Integer, long[]> appsMap = appTrafficNumbersMap.get(ifaceName);
						for (Integer appUid : appsMap.keySet()) {
							if (appUid != g3wUid) {
								long[] numbers = appsMap.get(appUid);
								// Any single non-zero counter is enough, so summing all four
								// avoids four separate tests.
								long cumulativeNumbers = numbers[0]	// rx BG
										+ numbers[1]	// tx BG
										+ numbers[2]	// rx FG
										+ numbers[3];	// tx FG
								if (cumulativeNumbers > 0) {	// stop at the first non-null usage
									areStatsAvailable = true;
									break;
								}
							} // otherwise we don't count "self" 3G Watchdog traffic
						}
					}
				}
			}

		} else {	// earlier Androids cannot access any traffic detailed stats
			areStatsAvailable = false;
		}

		return areStatsAvailable;
	}
	
	@Override
	public String getId() {
		return ID;
	}

	@Override
	public boolean isAvailable() {
		return areStatsAvailable;
	}

	@Override
	public boolean hasDetailedStats() {
		// FIXME: check
		return true;
	}

    /**
     * Reloads internal traffic data from the source. 
     */
    @Override
    public boolean refresh() {
		// TODO: do it in background...
    	appTrafficNumbersMap = new Hashtable<String, Map<Integer,long[]>>();
    	// On IOException the map is reset to null and refresh returns false. The reader is still
    	// closed by the inner finally.
    	try {
	    	BufferedReader reader = new BufferedReader(new FileReader(FILE_PATH));
	    	try {
	    		int lineCnt = 0;
	    		String line;
	    		while ((line = reader.readLine()) != null) {
	    			if (lineCnt++ != 0) {

		    	    	final String delimiter = " ";
		    	    	final String[] parts = line.split(delimiter);
	
		    	    	/*
		    	    	Example of contiguous lines (must take care to parse numbers from second one):
		    	    	
		    	    	idx iface acct_tag_hex uid_tag_int cnt_set rx_bytes rx_packets tx_bytes
		    	    	108 rmnet0 0x0 0 0 3518 30 465 
		    	    	108 rmnet0 0x0 0 1 4190 35 364 
		    	    	108 rmnet0 0x7fffffff00000000 0 0 3608 31 462 
		    	    	108 rmnet0 0x7fffffff00000000 0 1 4190 35 364 
		    	    	117 rmnet0 0x0 10041 0 2311845 1616 183773 
		    	    	117 rmnet0 0x0 10041 1 806310 563 281252 
		    	    	117 rmnet0 0x7fffffff00000000 10041 0 2320439 1623 183773 
		    	    	117 rmnet0 0x7fffffff00000000 10041 1 820978 574 295075 
		    	    	143 rmnet0 0x0 10064 0 120906 1828 3470 
		    	    	143 rmnet0 0x0 10064 1 2688 16 1356 
	
		    	    	Hence it should be easy to get traffic numbers based on iface name and uid
		    	    	*/

		    	    	assert (parts.length >= 9);
	
		    	    	// idx iface acct_tag_hex uid_tag_int cnt_set rx_bytes rx_packets tx_bytes tx_packets rx_tcp_bytes rx_tcp_packets rx_udp_bytes rx_udp_packets rx_other_bytes rx_other_packets tx_tcp_bytes tx_tcp_packets tx_udp_bytes tx_udp_packets tx_other_bytes tx_other_packets
		    	    	// 33 rmnet0 0x0 0 0 12315768 17441 2811522 21905 12310655 17409 13045 29 0 0 2698906 4072 110536 4265 2031 29
		    	    	// 33 rmnet0 0x0 0 1 124532 181 179714 231 92190 154 0 0 0 0 73482 118 15012 30 2031 29
		    	    	// 33 rmnet0 0x7fffffff00000000 0 0 12314915 17432 2811522 21905 12310655 17409 12825 23 0 0 2699816 4077 110536 4265 2031 29
		    	    	// 33 rmnet0 0x7fffffff00000000 0 1 124532 181 179714 231 92190 154 0 0 0 0 73482 118 15012 30 2031 29
		    	    	// 103 dummy0 0x0 0 0 8891 95 11440 96 0 0 0 0 8891 95 0 0 11440 96
		    	    	// 103 dummy0 0x0 0 1 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0
		    	    	// 103 dummy0 0x7fffffff00000000 0 0 8891 95 11440 96 0 0 0 0 8891 95 0 0 11440 96
		    	    	// 103 dummy0 0x7fffffff00000000 0 1 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0

	    	    	
	    	    	// Only the untagged rows (acct tag 0x0) are counted: they hold the uid's whole
	    	    	// traffic, of which the tagged rows are parts.
	    	    	if (!"0x0".equals(parts[2]))
	    	    		continue;
	    	    	String ifaceName = parts[1];
	    	    	// A non-numeric field throws NumberFormatException, which the IOException
	    	    	// handler does not catch.
	    	    	int uid = Integer.valueOf(parts[3]);
	    	    	int cnt_set = Integer.valueOf(parts[4]);
	    	    	// Columns 5 and 7 are rx_bytes and tx_bytes; packet counts and the
	    	    	// per-protocol columns are ignored.
	    	    	long rxBytes = Long.valueOf(parts[5]);
	    	    	long txBytes = Long.valueOf(parts[7]);
	    	    	
	    	    	// add to traffic numbers map
	    	    	Map<Integer, long[]> uidTrafficNumbersMap = appTrafficNumbersMap.get(ifaceName); 
	    	    	if (null == uidTrafficNumbersMap) {
	    	    		uidTrafficNumbersMap = new Hashtable<Integer, long[]>();
	    	    		appTrafficNumbersMap.put(ifaceName, uidTrafficNumbersMap);
	    	    	}
	    	    	
	    	    	// In the example, uid 10041 set 0 gets 2311845 in slot 0.
	    	    	long[] trafficNumbers = uidTrafficNumbersMap.get(uid);
	    	    	if (null == trafficNumbers) {
	    	    		trafficNumbers = new long[4];
	    	    	}
	    	    	
	    	    	// Set 0 fills slots 0 and 1. Any other value, not only 1, fills slots 2 and 3.
	    	    	if (cnt_set == 0) {
	    	    		// 0 for background (BG)
	    	    		trafficNumbers[0] += rxBytes;
	    	    		trafficNumbers[1] += txBytes;
	    	    	} else {
	    	    		// 1 for foreground (FG)
	    	    		assert cnt_set == 1;
	    	    		trafficNumbers[2] += rxBytes;
	    	    		trafficNumbers[3] += txBytes;
	    	    	}
	    	    	
        	    	// Needed for a newly created array. For an existing one it re-stores the same
        	    	// reference.
        	    	uidTrafficNumbersMap.put(uid, trafficNumbers);
	    			
	    			} else {
	    				// first line is a header
	    				assert line.startsWith("idx");
	    			}
	    		}
	    	} finally {
	    		reader.close();
	    	}
    	} catch (IOException e) {
    		appTrafficNumbersMap = null;
    	}
		return appTrafficNumbersMap != null;
    }
    
	// FIXME: handle any tag
	@Override
	public long[] getTrafficNumbersForApp(int uid) {
		long[] trafficNumbers;
		// Returns null only when unavailable. Otherwise it returns {rx, tx} summed over all
		// interfaces and both sets: BG rx 100 plus FG rx 50 gives 150.
		if (!areStatsAvailable || appTrafficNumbersMap == null) {
			trafficNumbers = null;
		} else {
			long cumulatedRxBG = 0, cumulatedTxBG = 0, cumulatedRxFG = 0, cumulatedTxFG = 0;
			for (String ifaceName : appTrafficNumbersMap.keySet()) {
				// Never null here, because a missing interface or uid yields the zero array, so
				// indexing is fine.
				long[] ifaceTrafficNumbers = getDetailedTrafficNumbersForApp(ifaceName, uid);
				cumulatedRxBG += ifaceTrafficNumbers[0];
				cumulatedTxBG += ifaceTrafficNumbers[1];
				cumulatedRxFG += ifaceTrafficNumbers[2];
				cumulatedTxFG += ifaceTrafficNumbers[3];
			}
			trafficNumbers = new long[2];
			trafficNumbers[0] = cumulatedRxBG + cumulatedRxFG;
			trafficNumbers[1] = cumulatedTxBG + cumulatedTxFG;
		}
		return trafficNumbers;
	}

	@Override
	public long[] getDetailedTrafficNumbersForApp(String ifaceName, int uid) {
		long[] trafficNumbers;
		if (!areStatsAvailable || appTrafficNumbersMap == null) {
			trafficNumbers = null;
		} else {
			trafficNumbers = null;
			Map<Integer, long[]> uidTrafficNumbersMap = appTrafficNumbersMap.get(ifaceName);
			if (uidTrafficNumbersMap != null) {
				trafficNumbers = uidTrafficNumbersMap.get(uid);
			}
			// default case where no data is present
			if (null == trafficNumbers) {
				// Absence yields zeros, so a null result from this method always means the source
				// is unavailable.
				trafficNumbers = ZERO_TRAFFIC;
			}
		}
		return trafficNumbers;
	}

	/**
	 * Tells whether we have stats for the interface having the passed name.
	 * @param interfaceName
	 * @return True if we have stats for the interface having the passed name, false otherwise.
	 */
	public boolean hasStatsForInterface(String interfaceName) {
		// Short-circuits, so the map is not touched when stats are unavailable.
		return (areStatsAvailable && appTrafficNumbersMap != null && appTrafficNumbersMap.containsKey(interfaceName));
	}

	/**
	 * Tells whether we have stats for the interface having the passed name and also stats for the
	 * application having the passed uid.
	 * @param interfaceName
	 * @param uidTag
	 * @return True if we have stats for the interface having the passed name and also stats for the
	 * 		   application having the passed uid, false otherwise.
	 */
	public boolean hasStatsForInterfaceAndUid(String interfaceName, int uidTag) {
		boolean hasStats = false;
		if (areStatsAvailable && appTrafficNumbersMap != null) {
			Map<Integer, long[]> uidTrafficNumbersMap = appTrafficNumbersMap.get(interfaceName);
			if (uidTrafficNumbersMap != null) {
				hasStats = uidTrafficNumbersMap.containsKey(uidTag);
			}
		}
		return hasStats;
	}
	
}
