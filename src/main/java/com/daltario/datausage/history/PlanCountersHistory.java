/*
 * Stores and reads traffic counters for the current plan period, keyed by the plan start date from
 * the injected PlanStartDateGetter. The store and get methods fetch that date on each call and
 * hand it, with the counters or usage type, to the inherited storeCounters and getCounters.
 * isCurrentPeriod matches a row's start date against it by calendar day, and
 * setCurrentPeriodLiveCounters broadcasts one usage type's rx and tx bytes under a plan action.
 */
package com.daltario.datausage.history;

import android.content.Context;
import android.content.Intent;

import com.daltario.datausage.service.PlanStartDateGetter;
import com.daltario.datausage.usage.UsageCounters;

import java.util.Calendar;

public class PlanCountersHistory extends CountersHistory {
	private static final String COUNTER_TYPE = "plan";
	
	/**
	 * Public, unlike COUNTER_TYPE, so other code can name this history's store.
	 */
	public static final String STORE_ID = "QUOTA_COUNTERS";
	
	

	
	/* ==================================================================== */
	/* ======================== ATTRIBUTES ================================ */
	/* ==================================================================== */
	private PlanStartDateGetter planStartDateGetter;
	
	
	
	
	/* ==================================================================== */
	/* ======================== CONSTRUCTOR =============================== */
	/* ==================================================================== */
	public PlanCountersHistory(Context context,PlanStartDateGetter planStartDateGetter) {
		// The counter type and store id go to the superclass, which also holds the context used
		// for broadcasts.
		super(context,COUNTER_TYPE,STORE_ID);
		
		// The getter may be null; the store method and getCurrentPeriodStartDate check for that.
		this.planStartDateGetter = planStartDateGetter;
	}
	
	
	
	
	
	/* ==================================================================== */
	/* ======================== PUBLIC METHODS ============================ */
	/* ==================================================================== */
	/**
	 * stores current plan counters in the database, under the plan start date.
	 * Nothing is stored if no plan start date is available.
	 */
	public void storeCurrentPeriodHistoryCounters(long rxBytes,long txBytes,long rxBytesWifi,long txBytesWifi,long rxBytesRoaming,long txBytesRoaming) {
		// Without a getter or a plan start date the call does nothing, so no row is written.
		if(planStartDateGetter!=null) {
			final Calendar planStartDate = planStartDateGetter.getPlanStartDate();
			if(planStartDate!=null) {
				storeCounters(planStartDate,rxBytes,txBytes,rxBytesWifi,txBytesWifi,rxBytesRoaming,txBytesRoaming);
			}
		}
	}

	/**
	 * gets current plan counters from the database
	 * @param usageType the usage type to get the counters for
	 * @return the current plan's recorded counters
	 */
	public PeriodCounters getCurrentPeriodHistoryCounters(UsageCounters.UsageType usageType)  {
		assert(planStartDateGetter!=null);
		// The start date is read anew on each call, so a changed plan start date changes which row
		// is read.
		return getCounters(planStartDateGetter.getPlanStartDate(),usageType);
	}
	
	
	
	
	/* ==================================================================== */
	/* =================== OVERRIDDEN SUPER METHODS ======================== */
	/* ==================================================================== */
	@Override
	protected boolean isCurrentPeriod(Calendar periodStartCalendar) {
		final Calendar planStartDate = planStartDateGetter.getPlanStartDate();
		// Only year and day of year are compared, so a row stamped 08:00 matches a plan start at
		// 23:59 on the same day.
		return ( (periodStartCalendar.get(Calendar.YEAR)==planStartDate.get(Calendar.YEAR)) &&
		         (periodStartCalendar.get(Calendar.DAY_OF_YEAR)==planStartDate.get(Calendar.DAY_OF_YEAR)) );
	}

	@Override
	protected void setCurrentPeriodLiveCounters(UsageCounters.UsageType usageType,long rxBytes,long txBytes) {
		Intent planIntent;
		// Each usage type has its own action, and the byte counts travel as the long extras
		// rxValue and txValue.
		switch(usageType) {
		case LOCAL :
			planIntent = new Intent("com.daltario.datausage.ACTION_SET_MOBILE_PLAN_CTRS");
			break;
		case WIFI :
			planIntent = new Intent("com.daltario.datausage.ACTION_SET_WIFI_PLAN_CTRS");
			break;
		case ROAMING :
			planIntent = new Intent("com.daltario.datausage.ACTION_SET_ROAMING_PLAN_CTRS");
			break;
		default :
			planIntent = new Intent();
			break;
		}		
		planIntent.putExtra("rxValue",rxBytes);
		planIntent.putExtra("txValue",txBytes);
		this.context.sendBroadcast(planIntent);
	}

	@Override
	public Calendar getCurrentPeriodStartDate() {
		// Yields null when no getter was given.
		return planStartDateGetter!=null ? planStartDateGetter.getPlanStartDate() : null;
	}
}
