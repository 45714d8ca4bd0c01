package com.daltario.datausage.usage.byapp;

import com.daltario.datausage.usage.AppUsageCounters;
import com.daltario.datausage.usage.UsageCounters.PeriodType;
import com.daltario.datausage.usage.UsageCounters.UsageType;
import com.daltario.datausage.util.Util;

import java.io.Serializable;

/**
 * Stores data usage information for a given application:
 * usage counters per usage type and period, change data per usage type,
 * and analytics (time spent and session count) per period.
 */
public class AppUsage implements Cloneable, Serializable {

	private static final long serialVersionUID = -7886950724333149490L;
	
	/** Value of the accumulated RX or TX bytes for a period type, when we can't determine it */
	public static final long UNDETERMINED = -1L;
	
	public int uid;
	public String packageName;
	public String labels[];
	public String labelsAsCsv;
	public boolean uninstalled;
	
	// Total RX and TX bytes per usage type
	public AppUsageCounters usages[]; 
	
	// Latest usage counter deltas and total changes per usage type
	public UsageChangeData changes[]; 
	
	// Analytics per period type
	public int sessionCnt[]; 
	public long timeSpentMs[];
	
	/** Dirty flag */
	public boolean isDirty;
	
	
	/**
	 * Instantiates a new, empty instance of AppUsage.
	 * 
	 * @param uid 		the app UID
	 * @param pckg 		the app package name
	 * @param labels 	the app labels list
	 */
	public AppUsage(int uid, String pckg, String[] labels) {
		
		this.uid = uid;
		this.packageName = pckg;
		this.labels = labels;
		// labels and labelsAsCsv must describe the same list. setLabelsFromCsv updates both, but
		// writing either field directly does not update the other.
		this.labelsAsCsv = formatLabelsAsCsv(labels);
		this.uninstalled = false;
		
		// Each per-type and per-period array is indexed by enum ordinal. Reordering UsageType or
		// PeriodType therefore changes which slot a value sits in, and which CSV columns it maps
		// to.
		this.usages = new AppUsageCounters[UsageType.values().length];
		this.changes = new UsageChangeData[UsageType.values().length];
		for (UsageType usageType : UsageType.values()) {
			this.usages[usageType.ordinal()] = new AppUsageCounters();
			this.changes[usageType.ordinal()] = new UsageChangeData();
		}
		
		this.sessionCnt = new int[PeriodType.values().length];
		this.timeSpentMs = new long[PeriodType.values().length];
		for (PeriodType periodType : PeriodType.values()) {
			this.sessionCnt[periodType.ordinal()] = 0;
			this.timeSpentMs[periodType.ordinal()] = 0;
		}
		
		this.isDirty = false;
	}

	/**
	 * Instantiates from a list of labels encoded as a CSV.
	 * 
	 * @param uid 
	 * @param pckg
	 * @param csvLabels the labels list, encoded as a CSV String
	 */
	public AppUsage(int uid, String pckg, String csvLabels) {
		this(uid, pckg, getLabelsFromCsv(csvLabels));
	}
	
	
	/**
	 * Creates an AppUsage instance from a CSV String line, as produced by {@link AppUsage#toCsv()}.
	 * The format of the CSV is the following (order is significant):
	 * <ul>
	 * <li>UID</li>
	 * <li>app package name</li>
	 * <li>application labels list (CSV format)</li>
	 * <li>uninstalled flag</li>
	 * <li>for each usage type:<br/>
	 * 		- RX bytes this plan <br/>
	 *      - TX bytes this plan <br/>
	 * 		- RX bytes this day<br/>
	 *      - TX bytes this day <br/>
	 *      - accumulated RX bytes this week <br/>
	 *      - accumulated TX bytes this week <br/>
	 *      - accumulated RX bytes this month <br/>
	 *      - accumulated TX bytes this month <br/>
	 * </li>
	 * <li>for each period type: time spent (in milliseconds) and session count</li>
	 * </ul>
	 * 
	 * @param csv CSV String to decode
	 * @return a freshly instantiated AppUsage object
	 * @see AppUsage#toCsv()
	 */
	public static AppUsage createFromCsv(String csv) {

		// Fields are positional, so no field may contain a comma; toCsv writes '|' in place of the
		// commas inside labels. A field missing before the analytics block throws
		// ArrayIndexOutOfBoundsException, and a non-numeric counter throws NumberFormatException.
		String[] csvParts = csv.split(",");
		int partNo = 0;
		int uid = Integer.parseInt(csvParts[partNo]); partNo++;
		String pckg = csvParts[partNo]; partNo++;
		String labels = csvParts[partNo].replace('|', ','); partNo++;

		AppUsage appUsage = new AppUsage(uid, pckg, labels);
		// Boolean.valueOf yields true only for "true" in any letter case; any other text reads as
		// false.
		appUsage.uninstalled = Boolean.valueOf(csvParts[partNo]); partNo++;
		
		// Usage data

		for (UsageType usageType : UsageType.values()) {
			
			AppUsageCounters c = appUsage.usages[usageType.ordinal()];
			
			// Read order must match the format string in toCsv. Each usage type takes eight
			// fields, in enum order: plan, day, week, month, with RX before TX in each pair.
			c.rxPlan = Long.valueOf(csvParts[partNo]); partNo++;
			c.txPlan = Long.valueOf(csvParts[partNo]); partNo++;
			
			c.rxDay = Long.valueOf(csvParts[partNo]); partNo++;
			c.txDay = Long.valueOf(csvParts[partNo]); partNo++;
			
			c.rxWeek = Long.valueOf(csvParts[partNo]); partNo++;
			c.txWeek = Long.valueOf(csvParts[partNo]); partNo++;
			
			c.rxMonth = Long.valueOf(csvParts[partNo]); partNo++;
			c.txMonth = Long.valueOf(csvParts[partNo]); partNo++;
		}
		
		// Analytics data
		boolean missingData = false;
		// Lines written before analytics existed end early. The first missing field sets
		// missingData, and every later period then gets 0 without indexing. Periods already read
		// keep their values, and a time spent read without its session count is kept.
		for (PeriodType periodType : PeriodType.values()) {
			
			try {
				appUsage.timeSpentMs[periodType.ordinal()] = (missingData ? 0 : Long.valueOf(csvParts[partNo])); partNo++;
				appUsage.sessionCnt[periodType.ordinal()] = (missingData ? 0 : Integer.valueOf(csvParts[partNo])); partNo++;
			}
			catch (ArrayIndexOutOfBoundsException e) {
				
				// Fallback for CSV's without analytics data: generate empty data instead
				missingData = true;
			}
		}
		
		return appUsage;
	}

	
	/**
	 * Generates a CSV String line describing this object.
	 * @return the CSV String
	 * @see AppUsage#createFromCsv(String)
	 */
	public String toCsv() {

		// We don't want to break CSV parsing.
		String csvSafeLabels = labelsAsCsv.replace(',', '|').replace('\n', ' ');
		
		StringBuffer buf = new StringBuffer();
		
		// Change data and isDirty are not written. An instance rebuilt by createFromCsv therefore
		// starts with zeroed change counters stamped with the load time.
		buf.append(uid).append(",").append(packageName).append(",").append(csvSafeLabels).append(",").append(uninstalled);
		
		for (UsageType usageType : UsageType.values()) {
			AppUsageCounters c = this.usages[usageType.ordinal()];
			buf.append(String.format(",%d,%d,%d,%d,%d,%d,%d,%d", 
				c.rxPlan, c.txPlan, 
				c.rxDay, c.txDay, 
				c.rxWeek, c.txWeek, 
				c.rxMonth, c.txMonth));
		}

		for (PeriodType periodType : PeriodType.values()) {
			long timeSpent = timeSpentMs[periodType.ordinal()];
			int sessionCnt = this.sessionCnt[periodType.ordinal()];
			
			// Time spent comes before session count, the order createFromCsv reads them.
			buf.append(String.format(",%d,%d", timeSpent, sessionCnt));
		}
		
		return buf.toString();
	}
	
	/**
	 * Converts the specified list of labels to a CSV format String.
	 * @param labels
	 * @return the CSV list of labels
	 */
	public static String formatLabelsAsCsv(String labels[]) {
		
		// Collapses ", " separators to "," so the result has the plain-comma form that
		// getLabelsFromCsv splits and toCsv escapes.
		return Util.objArrayToString(labels).replace(", ", ",");
	}
	
	/**
	 * Splits up the specified list of labels in CSV format into an array.
	 * @param csvLabels
	 * @return array of labels
	 */
	public static String[] getLabelsFromCsv(String csvLabels) {
		
		// String.split drops trailing empty items. An empty string gives one empty label, while a
		// string made only of commas gives an empty array.
		String labels[] = csvLabels.split(",");
		for (int i = 0; i < labels.length; i++) {
			labels[i] = labels[i].trim();
		}
		return labels;
	}

	/**
	 * Changes the internal list of labels with a CSV one.
	 * @param labelsAsCsv new list of labels, in CSV format.
	 */
	public void setLabelsFromCsv(String labelsAsCsv) {
		this.labelsAsCsv = labelsAsCsv;
		this.labels = getLabelsFromCsv(labelsAsCsv);
	}
	
	/**
	 * Returns the first item from the labels list;
	 * assuming the first label is the most significant one,
	 * it is the preferred one to emphasize. 
	 */
	public String getPreferredLabel() {
		// Needs at least one label; an empty array throws ArrayIndexOutOfBoundsException.
		return labels[0];
	}
	

	/**
	 * Returns the total of billable data (RX+TX) for a given period and usage type
	 * 
	 * @param period a defined period
	 * @param usageType the usage type for which to get data
	 * @return the total RX+TX usage for the specified period and usage type
	 */
	public long getTotalUsageForPeriodAndType(PeriodType period, UsageType usageType) {
		
		long usage[] = getUsageForPeriodAndType(period, usageType);
		long total = usage[0] + usage[1];
		return total;
	}
	
	
	/**
	 * 
	 * @param period a defined period
	 * @param usageType the "type" of usage
	 * @return the data for a given period, in the form of the RX and TX bytes, as a double long [2], respectively in positions 0 and 1
	 */
	public long[] getUsageForPeriodAndType(PeriodType period, UsageType usageType) {
		
		// A period not handled below leaves both values at 0.
		long[] o = new long[2];
		AppUsageCounters counters = this.usages[usageType.ordinal()];
		
		switch (period) {
			case PLAN:
				o[0] = counters.rxPlan;
				o[1] = counters.txPlan;
				break;
			case DAY:
				o[0] = counters.rxDay;
				o[1] = counters.txDay;
				break;
			case WEEK:
				o[0] = counters.rxWeek;
				o[1] = counters.txWeek;
				break;
			case MONTH:
				o[0] = counters.rxMonth;
				o[1] = counters.txMonth;
				break;
			default:
				break;
		};
		
		return o;
	}

	/**
	 * Permits to directly set internal counters for RX and TX,
	 * for a defined period and usage type.
	 * @param period a defined period
	 * @param usageType the "type" of usage
	 * @param newRx received bytes to set
	 * @param newTx transmitted bytes to set
	 */
	public void setUsageForPeriodAndType(PeriodType period, UsageType usageType, long newRx, long newTx) {
		
		AppUsageCounters counters = this.usages[usageType.ordinal()];
		
		// A period not listed below is ignored without error.
		switch (period) {
			case PLAN:
				counters.rxPlan = newRx;
				counters.txPlan = newTx;
				break;
			case DAY:
				counters.rxDay = newRx;
				counters.txDay = newTx;
				break;
			case WEEK:
				counters.rxWeek = newRx;
				counters.txWeek = newTx;
				break;
			case MONTH:
				counters.rxMonth = newRx;
				counters.txMonth = newTx;
				break;
			default:
				break;
		}
	}
	
	
	/**
	 * Updates analytics counters (ie. session count and time spent (in milliseconds) for all periods.
	 * @param timeSpentMs time spent (in milliseconds)
	 * @param sessionCnt session count
	 */
	public void updateAnalytics(long timeSpentMs, int sessionCnt) {
		
		// The arguments are running totals for the current day, and the gain over the stored DAY
		// value is added to every period. Example: DAY holds 5000 ms and the caller passes 7000
		// ms, so 2000 ms is added to each period and DAY ends at 7000 ms. If DAY was reset while
		// the caller's total was not, the whole total is added again.
		long deltaTimeSpent = timeSpentMs - this.timeSpentMs[PeriodType.DAY.ordinal()];
		int deltaSessionCnt = sessionCnt - this.sessionCnt[PeriodType.DAY.ordinal()];
			
		for (PeriodType periodType : PeriodType.values()) {
			updateAnalyticsForPeriod(periodType, deltaTimeSpent, deltaSessionCnt);
		}
	}
	
	
	/**
	 * Updates analytics counters for a specific period (ie. session count and time spent (in milliseconds))
	 * by adding the specified deltas to current analytics counters for this period.
	 * @param periodType specified period type
	 * @param deltaTimeSpentMs time spent (in milliseconds)
	 * @param deltaSessionCnt session count
	 */
	public void updateAnalyticsForPeriod(PeriodType periodType, long deltaTimeSpentMs, int deltaSessionCnt) {
		
		// Deltas may be negative, which lowers the counters.
		this.timeSpentMs[periodType.ordinal()] += deltaTimeSpentMs;
		this.sessionCnt[periodType.ordinal()] += deltaSessionCnt;
	}
	
	
	/**
	 * Update billable usage counters by accumulating the specified deltas.
	 * 
	 * @param usageType
	 * @param deltaRx
	 * @param deltaTx
	 */
	public void updateUsageForType(UsageType usageType, long deltaRx, long deltaTx) {
		
		AppUsageCounters counters = this.usages[usageType.ordinal()];
		
		// The same delta goes to all four periods. Periods diverge only through per-period resets
		// or direct sets.
		counters.rxPlan += deltaRx;
		counters.txPlan += deltaTx;

		counters.rxDay += deltaRx;
		counters.txDay += deltaTx;

		counters.rxWeek += deltaRx;
		counters.txWeek += deltaTx;

		counters.rxMonth += deltaRx;
		counters.txMonth += deltaTx;
	}
	
	
	/**
	 * @param usageType the "type" of usage
	 * @return the specified change data
	 */
	public UsageChangeData getChangeForUsageType(UsageType usageType) {
		
		return this.changes[usageType.ordinal()];
	}
	
	
	
	/**
	 * Resets all stats counters: cumulated RX and TX usage
	 * and change counters, for all types of usage
	 */
	public void resetAllCounters() {
		
		// The types are listed by name. A type added to UsageType needs a line here and in
		// resetAllChangeCounters.
		this.resetAllCountersForType(UsageType.LOCAL);
		this.resetAllCountersForType(UsageType.ROAMING);
		this.resetAllCountersForType(UsageType.WIFI);
	}
	
	
	/**
	 * Resets all stats counters: cumulated RX and TX usage
	 * and change counters, for a particular type of usage
	 * @param usageType the "type" of usage
	 */
	public void resetAllCountersForType(UsageType usageType) {
		
		this.resetUsageCountersForType(usageType);
		this.resetChangeCountersForType(usageType);
	}
	
	/**
	 * Resets only "usage" counters (cumulated RX and TX usage), for a particular type of usage
	 * @param usageType
	 */
	public void resetUsageCountersForType(UsageType usageType) {
		
		AppUsageCounters counters = this.usages[usageType.ordinal()];
		
		counters.reset();
	}

	/**
	 * Resets only "usage" counters (cumulated RX and TX usage) periods
	 * for a particular PeriodType
	 * @param periodType
	 */
	public void resetUsageCountersForPeriodType(PeriodType periodType) {

		for(UsageType usageType : UsageType.values()) {
		
			this.setUsageForPeriodAndType(periodType, usageType, 0, 0);
		}
	}
	
	
	
	/**
	 * Resets all "change" counters for all types of usage
	 */
	public void resetAllChangeCounters() {
		
		// Keep this list in step with resetAllCounters.
		this.resetChangeCountersForType(UsageType.LOCAL);
		this.resetChangeCountersForType(UsageType.ROAMING);
		this.resetChangeCountersForType(UsageType.WIFI);
	}
	
	
	/**
	 * Resets only "change" counters,
	 * for a particular type of usage
	 * @param usageType
	 */
	public void resetChangeCountersForType(UsageType usageType) {
		
		this.getChangeForUsageType(usageType).reset();
	}
	
	
	/**
	 * Resets all analytics (time spent and session count) for all time periods.
	 */
	public void resetAnalytics() {
		
		for (PeriodType periodType : PeriodType.values()) {
			resetAnalyticsForPeriodType(periodType);
		}
	}
	
	
	/**
	 * Resets analytics (time spent and session count) for a given period type.
	 * @param periodType
	 */
	public void resetAnalyticsForPeriodType(PeriodType periodType) {

		this.timeSpentMs[periodType.ordinal()] = 0;
		this.sessionCnt[periodType.ordinal()] = 0;
	}
	
	
	/**
	 * Performs a shallow clone of this AppUsage object.
	 */
	@Override
	public AppUsage clone() {
		// This copy is shallow. It shares the labels, usages, changes, sessionCnt and timeSpentMs
		// arrays and the counter objects in them, so updating counters through either object
		// changes both.
		AppUsage appUsage = null;
		try {
			// AppUsage implements Cloneable, so Object.clone does not throw here and the result is
			// not null.
			appUsage = (AppUsage) super.clone();
		}
		catch (CloneNotSupportedException e) {
			// can't happen
		}
		
		return appUsage;
	}


	/**
	 * Copy usage data belonging to a given PeriodType to a destination AppUsage object.
	 * @param periodType the period type for which data should be transferred
	 * @param destAppUsage the destination AppUsage object to copy usage data to
	 */
	public void copyPeriodUsage(PeriodType periodType, AppUsage destAppUsage) {
		AppUsage.copyPeriodUsage(periodType, this, destAppUsage);
	}

	
	/**
	 * Copy usage data belonging to a given PeriodType from a source to a destination AppUsage object.
	 * @param periodType the period type for which data should be transferred
	 * @param srcAppUsage the source AppUsage object from which to copy usage data
	 * @param destAppUsage the destination AppUsage object to copy usage data to
	 */
	public static void copyPeriodUsage(PeriodType periodType, AppUsage srcAppUsage, AppUsage destAppUsage) {

		for (UsageType usageType : UsageType.values()) {
		
			// Only the usage counters of the given period are copied, for every usage type. Change
			// data and analytics stay as they are.
			long[] srcUsages = srcAppUsage.getUsageForPeriodAndType(periodType, usageType);
			destAppUsage.setUsageForPeriodAndType(periodType, usageType, srcUsages[0], srcUsages[1]);
		}
	}

	/**
	 * Returns a string suitable for display of this AppUsage object.
	 */
	@Override
	public String toString() {
		
		return String.format("AppUsage for uid=%d (labels=\"%s\"), packageName=%s, uninstalled=%s\n", uid, labelsAsCsv, packageName, uninstalled);
	}

	/**
	 * 
	 * @return true if this AppUsage has non-zero usage (RX/TX bytes)
	 */
	public boolean hasUsageForCurrentPeriods() {
		boolean hasActiveUsages = false;
		
		long rxAndTxDisregardingUsageType = 0L;
		// The running sum spans all usage types read so far, so the loop stops at the first type
		// where the overall total becomes positive. Negative counters lower the sum.
		for (UsageType usageType : UsageType.values()) {
		
			AppUsageCounters c = this.usages[usageType.ordinal()];
			rxAndTxDisregardingUsageType += (c.rxPlan + c.txPlan + 
					c.rxDay + c.txDay + 	
					c.rxWeek + c.txWeek + 	
					c.rxMonth + c.txMonth);
	
			if (rxAndTxDisregardingUsageType > 0) {
				hasActiveUsages = true;
				break;
			}
		}

		return hasActiveUsages;
	}
	



	public static class UsageChangeData {
	
		/** Resets all delta and change counters */
		public UsageChangeData() {
			// reset also stamps changeCountersLastResetTime, so a new object records its creation
			// time as its last reset.
			this.reset();
		}
		
		/** Instantiates a UsageChangeData object given initial data */
		public UsageChangeData(long rxDelta, long txDelta, long rxChange, long txChange, long lastUpdateTime) {
			this.rxDelta = rxDelta;
			this.txDelta = txDelta;
			this.rxChange = rxChange;
			this.txChange = txChange;
			this.changeCountersLastResetTime = lastUpdateTime;
		}
		
		/**
		 *   SELECTED READING COUNTER CHANGE 
		 *   
		 *   rx delta     = rx increment
		 *   tx delta     = tx increment
		 *   rx counting  = rx increment delta accumulates
		 *   tx counting  = tx increment delta accumulates
		 *   
		 */ 
		
		/** Incremental RX increase (ie. RX diff between now and last previous reading) */
		public long rxDelta;
		/** Incremental TX increase (ie. TX diff between now and last previous reading) */
		public long txDelta;
		/** RX bytes accumulated over N readings */
		public long rxChange;
		/** TX bytes accumulated over N readings */
		public long txChange;
		/** Last reset time of change counters */
		public long changeCountersLastResetTime;
		
		
		public long getTotalDelta() {
			return rxDelta + txDelta;
		}
		
		public long getTotalChange() {
			return rxChange + txChange;
		}
		
		public void resetDelta() {
			// Keeps the accumulated change counters and the last reset time.
			rxDelta = txDelta = 0;
		}
		
		/** Resets all "change" counters: delta and accumulated counters */
		public void reset() {
			rxDelta = txDelta = 0;
			rxChange = txChange = 0;
			changeCountersLastResetTime = System.currentTimeMillis();
		}
	}
}
