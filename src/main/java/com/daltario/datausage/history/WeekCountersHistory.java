package com.daltario.datausage.history;

import android.content.Context;
import android.content.Intent;

import com.daltario.datausage.usage.UsageCounters;

import java.util.Calendar;

/**
 * Per-week history of rx/tx counters, stored under "WEEK_COUNTERS" and keyed by the saved week
 * start date.
 */
public class WeekCountersHistory extends CountersHistory {
	private static final String COUNTER_TYPE = "week";
	
	public static final String STORE_ID = "WEEK_COUNTERS";
	
	
	
	
	/* ==================================================================== */
	/* ======================== CONSTRUCTOR =============================== */
	/* ==================================================================== */
	public WeekCountersHistory(Context context) {
		super(context,COUNTER_TYPE,STORE_ID);
	}
	
	
	
	
	
	/* ==================================================================== */
	/* ======================== PUBLIC METHODS ============================ */
	/* ==================================================================== */
	/**
	 * stores weeks live counters in the database, under the week start date.
	 * Nothing is stored if no week start date is available.
	 */
	public synchronized void storeWeeksCounters(long rxBytes,long txBytes,long rxBytesWifi,long txBytesWifi,long rxBytesRoaming,long txBytesRoaming) {
		// The start date comes from the stored dates so that all writes in one week use the same
		// date. With no start date, nothing is stored.
		final Calendar weekStartDate = startEndDatesDao.loadWeekStartDate();
		if(weekStartDate!=null) {
			storeCounters(weekStartDate,rxBytes,txBytes,rxBytesWifi,txBytesWifi,rxBytesRoaming,txBytesRoaming);
		}
	}
	
	/**
	 * gets this weeks counters from the database
	 * @param usageType the usage type to get the counters for
	 * @return this weeks recorded counters
	 */
	public synchronized PeriodCounters getWeeksCounters(UsageCounters.UsageType usageType)  {
		return getCounters(startEndDatesDao.loadWeekStartDate(),usageType);
	}

	
	
	
	/* ==================================================================== */
	/* =================== OVERRIDDEN SUPER METHODS ======================== */
	/* ==================================================================== */
	@Override
	protected boolean isCurrentPeriod(Calendar calendar) {
		// Week rows are keyed by the stored week start date, so the current week's row has that date.
		Calendar weekStartDate = startEndDatesDao.loadWeekStartDate();
		return weekStartDate != null && (calendar.get(Calendar.YEAR)==weekStartDate.get(Calendar.YEAR)) && (calendar.get(Calendar.DAY_OF_YEAR)==weekStartDate.get(Calendar.DAY_OF_YEAR));
	}

	@Override
	protected synchronized void setCurrentPeriodLiveCounters(UsageCounters.UsageType usageType,long rxBytes,long txBytes) {
		String[] actionNames;
		switch(usageType) {
		case LOCAL :
			// Only the week action: the month counters are the month history's own.
			actionNames = new String[] {"com.daltario.datausage.ACTION_SET_MOBILE_WEEK_CTRS"};
			break;
		case WIFI :
			actionNames = new String[] {"com.daltario.datausage.ACTION_SET_WIFI_WEEK_CTRS"};
			break;
		case ROAMING :
			actionNames = new String[] {"com.daltario.datausage.ACTION_SET_ROAMING_WEEK_CTRS"};
			break;
		default :
			// Any other usage type sends nothing.
			actionNames = new String[] {};
			break;
		}
		for(String actionName : actionNames) {
			Intent weekIntent = new Intent(actionName);
			// The byte counts travel as long extras under "rxValue" and "txValue".
			weekIntent.putExtra("rxValue",rxBytes);
			weekIntent.putExtra("txValue",txBytes);
			this.context.sendBroadcast(weekIntent);
		}		
	}

	@Override
	protected Calendar getCurrentPeriodStartDate() {
		return Calendar.getInstance();
	}
}
