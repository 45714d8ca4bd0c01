package com.daltario.datausage.history;

import android.content.Context;
import android.content.Intent;

import com.daltario.datausage.usage.UsageCounters;

import java.util.Calendar;

/**
 * Per-month history of rx/tx counters, stored under "MONTH_COUNTERS" and keyed by the saved month
 * start date.
 */
public class MonthCountersHistory extends CountersHistory {
	private static final String COUNTER_TYPE = "month";
	
	public static final String STORE_ID = "MONTH_COUNTERS";

	
	
	
	
	/* ==================================================================== */
	/* ======================== CONSTRUCTOR =============================== */
	/* ==================================================================== */
	public MonthCountersHistory(Context context) {
		super(context,COUNTER_TYPE,STORE_ID);
	}
	
	
	
	
	
	/* ==================================================================== */
	/* ======================== PUBLIC METHODS ============================ */
	/* ==================================================================== */
	/**
	 * stores months live counters in the database, under the month start date.
	 * Nothing is stored if no month start date is available.
	 */
	public synchronized void storeMonthsCounters(long rxBytes,long txBytes,long rxBytesWifi,long txBytesWifi,long rxBytesRoaming,long txBytesRoaming) {
		// The start date is read from the stored dates rather than taken from today, so every
		// write within one month uses the same date.
		final Calendar monthStartDate = startEndDatesDao.loadMonthStartDate();
		// With no start date the call does nothing, and these counters are not kept.
		if(monthStartDate!=null) {
			storeCounters(monthStartDate,rxBytes,txBytes,rxBytesWifi,txBytesWifi,rxBytesRoaming,txBytesRoaming);
		}
	}
	
	/**
	 * gets this months counters from the database
	 * @param usageType the usage type to get the counters for
	 * @return this months recorded counters
	 */
	public synchronized PeriodCounters getMonthsCounters(UsageCounters.UsageType usageType)  {
		return getCounters(startEndDatesDao.loadMonthStartDate(),usageType);
	}

	
	
	
	/* ==================================================================== */
	/* =================== OVERRIDDEN SUPER METHODS ======================== */
	/* ==================================================================== */
	@Override
	protected boolean isCurrentPeriod(Calendar calendar) {
		// Month rows are keyed by the stored month start date, so the current month's row has that date.
		Calendar monthStartDate = startEndDatesDao.loadMonthStartDate();
		return monthStartDate != null && (calendar.get(Calendar.YEAR)==monthStartDate.get(Calendar.YEAR)) && (calendar.get(Calendar.DAY_OF_YEAR)==monthStartDate.get(Calendar.DAY_OF_YEAR));
	}

	@Override
	protected synchronized void setCurrentPeriodLiveCounters(UsageCounters.UsageType usageType,long rxBytes,long txBytes) {
		Intent monthIntent;
		switch(usageType) {
		case LOCAL :
			// Only the month action is sent here, as the day and week histories send only their own.
			monthIntent = new Intent("com.daltario.datausage.ACTION_SET_MOBILE_MONTH_CTRS");
			break;
		case WIFI :
			monthIntent = new Intent("com.daltario.datausage.ACTION_SET_WIFI_MONTH_CTRS");
			break;
		case ROAMING :
			monthIntent = new Intent("com.daltario.datausage.ACTION_SET_ROAMING_MONTH_CTRS");
			break;
		default :
			// Other usage types still send a broadcast, with an intent that has no action.
			monthIntent = new Intent();
			break;
		}		
		monthIntent.putExtra("rxValue",rxBytes);
		monthIntent.putExtra("txValue",txBytes);
		this.context.sendBroadcast(monthIntent);
	}

	@Override
	protected Calendar getCurrentPeriodStartDate() {
		return Calendar.getInstance();
	}
}
