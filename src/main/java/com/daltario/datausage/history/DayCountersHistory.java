package com.daltario.datausage.history;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.daltario.datausage.Constants;
import com.daltario.datausage.usage.UsageCounters;

import java.util.Calendar;

/**
 * Per-day history of rx/tx counters for mobile, Wi-Fi and roaming usage, kept in the
 * "DAY_COUNTERS" store.
 */
public class DayCountersHistory extends CountersHistory {
	private static final String COUNTER_TYPE = "day";
	
	public static final String STORE_ID = "DAY_COUNTERS";
	
	
	
	
	
	/* ==================================================================== */
	/* ======================== CONSTRUCTOR =============================== */
	/* ==================================================================== */
	public DayCountersHistory(Context context) {
		super(context,COUNTER_TYPE,STORE_ID);
	}
	
	
	
	
	
	/* ==================================================================== */
	/* ======================== PUBLIC METHODS ============================ */
	/* ==================================================================== */
	/**
	 * stores todays live counters in the database.
	 */
	public synchronized void storeTodaysCounters(long rx,long tx,long rxWifi,long txWifi,long rxRoaming,long txRoaming) {
		try {
			// The six values go in the order mobile rx/tx, Wi-Fi rx/tx, roaming rx/tx, and are
			// stored under the current date and time.
			storeCounters(Calendar.getInstance(),rx,tx,rxWifi,txWifi,rxRoaming,txRoaming);
		} catch(ArrayIndexOutOfBoundsException e) {
			// On Android 4.2.2 (SDK level 17) this exception is swallowed and only logged;
			// on any other level it is rethrown.
			if(Constants.androidSdkLevel==Build.VERSION_CODES.JELLY_BEAN_MR1) {
				Log.w(TAG,"ArrayIndexOutOfBoundsException while storing todays counters (Android 4.2.2) => ignored");
			} else {
				throw e;
			}
		}
	}
	
	/**
	 * gets todays counters from the database
	 * @param usageType the usage type to get the counters for
	 * @return today's recorded counters
	 */
	public synchronized PeriodCounters getTodaysCounters(UsageCounters.UsageType usageType)  {
		return getCounters(Calendar.getInstance(),usageType);
	}

	
	
	
	/* ==================================================================== */
	/* =================== OVERRIDDEN SUPER METHODS ======================== */
	/* ==================================================================== */
	@Override
	protected boolean isCurrentPeriod(Calendar calendar) {
		Calendar today = Calendar.getInstance();
		// Both year and day of year must match, because day of year alone repeats every year (5
		// March is day 64 in most years).
		return ( (calendar.get(Calendar.YEAR)==today.get(Calendar.YEAR)) && (calendar.get(Calendar.DAY_OF_YEAR)==today.get(Calendar.DAY_OF_YEAR)) );
	}

	@Override
	protected synchronized void setCurrentPeriodLiveCounters(UsageCounters.UsageType usageType,long rxBytes,long txBytes) {
		String[] actionNames;
		switch(usageType) {
		case LOCAL :
			// Only the day action: the week and month counters are their own histories'.
			actionNames = new String[] {"com.daltario.datausage.ACTION_SET_MOBILE_DAY_CTRS"};
			break;
		case WIFI :
			actionNames = new String[] {"com.daltario.datausage.ACTION_SET_WIFI_DAY_CTRS"};
			break;
		case ROAMING :
			actionNames = new String[] {"com.daltario.datausage.ACTION_SET_ROAMING_DAY_CTRS"};
			break;
		default :
			// Any other usage type sends no broadcast at all.
			actionNames = new String[] {};
			break;
		}
		for(String actionName : actionNames) {
			Intent dayIntent = new Intent(actionName);
			// The byte counts travel as long extras under "rxValue" and "txValue".
			dayIntent.putExtra("rxValue",rxBytes);
			dayIntent.putExtra("txValue",txBytes);
			this.context.sendBroadcast(dayIntent);
		}		
	}

	@Override
	protected Calendar getCurrentPeriodStartDate() {
		// This is the current moment, not the start of the day.
		return Calendar.getInstance();
	}
}
