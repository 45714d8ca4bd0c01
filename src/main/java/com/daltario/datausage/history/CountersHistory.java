package com.daltario.datausage.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.util.Log;

import com.daltario.datausage.sdcard.SdCardHelper;
import com.daltario.datausage.service.StartEndDatesDao;
import com.daltario.datausage.usage.UsageCounters.UsageType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Abstract class for counters history management: save counters per period
 * in SharedPreferences, and retrieve them.
 */
public abstract class CountersHistory {
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * One formatter per thread, because SimpleDateFormat keeps parse state between calls.
	 * Locale.US keeps the digits ASCII.
	 */
	private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat(DATE_FORMAT, Locale.US);
		}
	};

	protected String counterType;
	protected Context context;
	
	/**
	 * Shared Preferences for storage
	 */
	protected SharedPreferences storage = null;
	
	/**
	 * Tag for logs
	 */
	protected String TAG;
	
	/**
	 * The meaning of rx and tx depends on the UsageType it was read with. -1 means that usage type
	 * was not stored for the period.
	 */
	public static class PeriodCounters {
		static SimpleDateFormat pattern = new SimpleDateFormat(DATE_FORMAT); // expected date pattern

		public String dateString;
		long rx; // rx and tx depend on enum UsageType
		long tx;

		public PeriodCounters(String date, long rx, long tx) {
			this.dateString = date;
			this.rx = rx;
			this.tx = tx;
		}

		public long getTotal() {
			return rx + tx;
		}

		public Date getDate() {
			Date date;
			try {
				// A date that does not parse falls back to the current time instead of throwing.
				date = pattern.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
				date = new Date();
			}
			return date;
		}
	}

	/**
	 * storeId is the name of the SharedPreferences file used for storage.
	 */
	protected CountersHistory(Context context, String counterType, String storeId) {
		this.context = context;
		this.counterType = counterType;
		// Example: counterType "hours" gives tag "3gdog.hoursCtrHistory". counterType also appears
		// in CSV file names and in the import regex.
		TAG = String.format("3gdog.%sCtrHistory", counterType);
		this.storeId = storeId;
		// Keys are yyyy-MM-dd period start dates. Values are comma-separated counters.
		storage = context.getSharedPreferences(storeId, Context.MODE_PRIVATE);
		
		startEndDatesDao = new StartEndDatesDao(context);
	}

	/**
	 * Store 3 counters : local (rx,tx), wifi (rx,tx) and roaming (rx,tx)
	 */
	public void storeCounters(Calendar periodStartDate, long rx, long tx,
			long rxWifi, long txWifi, long rxRoaming, long txRoaming) {

		String formattedDate = getFormattedDate(periodStartDate);

		SharedPreferences.Editor editor = storage.edit();
		// Example: "10,20,30,40,0,0". The field order must match the indices read in getCounters.
		// Any existing entry for that date is replaced.
		String value = String.format("%d,%d,%d,%d,%d,%d",
				rx, tx, rxWifi, txWifi, rxRoaming, txRoaming);
		editor.putString(formattedDate, value);
		editor.commit();
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, String.format("Save counters @%s to storage",
					formattedDate));
	}

	/**
	 * Delete the counters for this periodStartDate
	 */
	public void removeCounters(Calendar periodStartDate) {
		String formattedDate = getFormattedDate(periodStartDate);
		removeCounters(formattedDate);
	}

	/**
	 * Delete the counters for this formattedDate
	 */
	public void removeCounters(String formattedDate) {
		SharedPreferences.Editor editor = storage.edit();
		editor.remove(formattedDate);
		editor.commit();
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG,
					String.format("Deleted counters @%s from storage",
							formattedDate));
	}

	/**
	 * <ol>
	 * <li>Retrieve the start date of the current live counters, using a pure
	 * virtual function</li>
	 * <li>Delete all entries created later than this start date</li>
	 * </ol>
	 * 
	 * @return Number of purged entries
	 */
	public int purgeHistory() {
		// The subclass may return null; then nothing is purged.
		Calendar currentPeriodStartDate = getCurrentPeriodStartDate();
		if (currentPeriodStartDate == null)
			return 0;

		// retrieve currentPeriodStartDate as a formatted date, suitable
		// for comparison 
		String currentPeriodDateStr = getFormattedDate(currentPeriodStartDate);

		// delete all obsolete periodCounters, i.e. all periods later than current period date
		List<String> keysToDelete = new ArrayList<String>();
		Map<String, ?> all = storage.getAll();
		for (String dateStr : all.keySet()) {
			// The keys are zero-padded yyyy-MM-dd, so string order is date order: "2013-02-01" >
			// "2013-01-31". An entry equal to the current date is kept.
			if (dateStr.compareTo(currentPeriodDateStr) > 0)
				keysToDelete.add(dateStr);
		}
		if (!keysToDelete.isEmpty()) {
			SharedPreferences.Editor editor = storage.edit();
			for (String dateStr : keysToDelete) {
				editor.remove(dateStr);
			}
			editor.commit();
		}

		return keysToDelete.size();
	}

	/**
	 * Retrieves a PeriodCounters for this date and usageType
	 */
	public PeriodCounters getCounters(Calendar periodStartDate,
			UsageType usageType) {

		String formattedDate = getFormattedDate(periodStartDate);
		return getCounters(formattedDate, usageType);
	}

	/**
	 * Retrieves a PeriodCounters for this formattedDate and usageType
	 */
	public PeriodCounters getCounters(String formattedDate, UsageType usageType) {
		String value = null;

		// getString throws ClassCastException when the stored value is not a String. Such an entry
		// is treated as absent and yields null.
		try {
			value = storage.getString(formattedDate, null);
		} catch (ClassCastException e) {
			// it may happen that stored counters aren't Strings, so the getString() unearths this
			if (Log.isLoggable(TAG, Log.WARN))
				Log.w(TAG, String.format("getCounters(%s): %s => ignored", formattedDate, e));
		}
		
		PeriodCounters periodCounters;

		if (value == null) {
			// period not found
			periodCounters = null;
		} else {
			// period found
			String[] counters = value.split(",");
			long rx, tx;

			// Entries may hold only 2 or 4 fields. Missing wifi or roaming fields give -1
			// counters, e.g. "5,7" read as WIFI gives rx = tx = -1.
			switch (usageType) {
			case LOCAL: // CSV structure: rx,tx,rxWifi,txWifi,rxRoaming,txRoaming
				rx = Long.valueOf(counters[0]);
				tx = Long.valueOf(counters[1]);
				break;
			case WIFI:
				if (counters.length > 2) {
					rx = Long.valueOf(counters[2]);
					tx = Long.valueOf(counters[3]);
				} else
					rx = tx = -1;
				break;
			case ROAMING:
				if (counters.length > 4) {
					rx = Long.valueOf(counters[4]);
					tx = Long.valueOf(counters[5]);
				} else
					rx = tx = -1;
				break;
			default:
				rx = tx = -1;
			}
			periodCounters = new PeriodCounters(formattedDate, rx, tx);
		}
		return periodCounters;
	}

	/**
	 * Create an array of PeriodCounters from stored data. Invalid counters
	 * (value == null, e.g. hourly counters for an app installed less than
	 * 1H ago) are ignored.
	 */
	public List<PeriodCounters> getAllPeriodCounters(UsageType usageType) {

		Map<String, ?> periodMap = storage.getAll();
		Set<String> formattedDates = periodMap.keySet();
		String[] periodArray = formattedDates.toArray(new String[formattedDates
				.size()]);
		// Sorting the date keys puts them in chronological order.
		Arrays.sort(periodArray);

		// remove the first entry if all counters are 0
		int entryCnt = periodArray.length;
		// This runs only with more than one entry, so a lone all-zero entry survives. A -1
		// placeholder counts as nonzero, so an entry with missing fields is kept.
		if (entryCnt > 1) {
			String firstDate = periodArray[0];
			boolean removeCntrs = true;
			for (UsageType ut : UsageType.values()) {
				PeriodCounters pc = getCounters(firstDate, ut);
				if (pc != null && (pc.rx != 0 || pc.tx != 0)) {
					removeCntrs = false;
					break;
				}
			}
			if (removeCntrs) {
				// The entry is deleted from storage, not only left out of the result.
				removeCounters(firstDate);
				if (Log.isLoggable(TAG, Log.WARN))
					Log.w(TAG,
							String.format("Removed 1st stored period (%s), counters were 0 or null",
									firstDate));

				String[] periodArrayFixed = new String[entryCnt - 1];
				System.arraycopy(periodArray, 1, periodArrayFixed, 0, entryCnt - 1);
				periodArray = periodArrayFixed;
			}
		}

		// loop thru the array of stored Strings to create an array of valid
		// PeriodCounters (which may be smaller than the original one)
		List<PeriodCounters> periodCounters = new ArrayList<PeriodCounters>();
		for (String dateStr : periodArray) {
			PeriodCounters pc = getCounters(dateStr, usageType);
			if (pc != null) {
				periodCounters.add(pc);
			} else {
				// Reading has a side effect: entries with no String value are deleted.
				removeCounters(dateStr); // remove invalid counters
				if (Log.isLoggable(TAG, Log.WARN))
					Log.w(TAG,
							String.format("Deleted invalid counters for period %s",
								dateStr));
			}
		}
		return periodCounters;
	}

	/**
	 * Export the data to a CSV file in the App's external cache.
	 * 
	 * @param usageType which data to save
	 * @return path of the CSV file, or error message
	 */
	public String exportToCsv(UsageType usageType) {
		String errMsg = null;
		File csvFile = null;
		
		try {
			File exportDir = context.getExternalCacheDir();
			String usageTypeStr;
			switch (usageType) {
				case LOCAL:
					usageTypeStr = "mobile";
					break;
				case WIFI:
					usageTypeStr = "wifi";
					break;
				case ROAMING:
					usageTypeStr = "roaming";
					break;
				default:
					usageTypeStr = "";
			}
			
			// Example: "mobile-hours-2013-01-24.csv", dated today. FileWriter truncates, so a
			// second export on the same day overwrites the first.
			String filename = String.format("%s-%s-%s.csv",
					usageTypeStr, counterType, getFormattedDate());
			csvFile = new File(exportDir, filename);
			
			try (BufferedWriter out = new BufferedWriter(new FileWriter(csvFile))) {
				// write the header, CVS syntax
				out.write("Date,Received (bytes),Transmitted (bytes)\n");
				for (PeriodCounters dc : getAllPeriodCounters(usageType)) {
					// -1 marks a usage type not stored for that period.
					if (dc.rx != -1) { // ignore counters if they are not available
						out.write(String.format("%s,%d,%d\n",
								dc.dateString, dc.rx, dc.tx));
					}
				}
			} catch (IOException e) {
				// This error is returned without being logged; only the outer catch logs.
				errMsg = e.getMessage();
			}
		} catch (Exception e) {
			errMsg = e.getMessage();
			Log.e(TAG, "exportToCsv: " + errMsg);
		}
		// The caller gets either a path or a message, both as String.
		return (errMsg == null) ? csvFile.getPath() : errMsg;
	}

	protected UsageType usageType;
	
	public String importFromCsv(UsageType usageType) {
		// The anonymous FileFilter reads this field, not the parameter.
		this.usageType = usageType;
		String errMsg = null;
		File fileToImport = null;
		
		// used to import the currentPeriod counters
		long currentRx = -1;
		long currentTx = -1;

		try {
			File exportDir = SdCardHelper.getCsvDir(context);
			if (!exportDir.exists()) {
				throw new Exception("R.string.nothingToImportFromSdCard");
			}

			// Associated filter: mobile-hours-2012-01-24.csv or the like
			FileFilter filter = new FileFilter() {
				@Override
				public boolean accept(File file) {
					String name = file.getName();
					// build a filter on local|wifi file names:
					// local: mobile-hours-2012-01-25.csv
					// wifi: wifi-hours-2012-01-25.csv
					String usageTypeStr;
					switch (CountersHistory.this.usageType) {
						case LOCAL:
							usageTypeStr = "mobile";
							break;
						case WIFI:
							usageTypeStr = "wifi";
							break;
						case ROAMING:
							usageTypeStr = "roaming";
							break;
						default:
							usageTypeStr = "";
					}
					// Example: WIFI with counterType "days" accepts "wifi-days-2013-01-24.csv".
					// counterType is inserted unescaped, so it is read as regex.
					return name.matches(usageTypeStr + "-" + counterType // mobile|wifi - hours|days|months|year
							+ "\\-\\d{4}\\-\\d{2}\\-\\d{2}\\.csv"); // 2013-01-24.csv
				}
			};
			File[] files = exportDir.listFiles(filter);
			if (files.length == 0) {
				// This resource name becomes the errMsg returned to the caller.
				throw new Exception("R.string.nothingToImportFromSdCard");
			}
			// keep only the last dated file: names share the same pattern,
			// so sorting them by name sorts them by date
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File o1, File o2) {
					return o1.getName().compareTo(o2.getName());
				} 
				
			});
			// The last name is the latest date, because the dates are zero-padded.
			fileToImport = files[files.length - 1];

			List<PeriodCounters> importList;

			// import file contents
			try (BufferedReader in = new BufferedReader(new FileReader(fileToImport))) {
				String line; // buffer for each line of the file
				String[] sections; // parts of each line in the file

				// This is the header line written by exportToCsv.
				in.readLine(); // skip the first line: headers

				Calendar periodStartDate = Calendar.getInstance();

				long rx = 0;
				long tx = 0;
				importList = new ArrayList<PeriodCounters>();
				while ((line = in.readLine()) != null) {
					sections = line.split(",");
					if (sections.length != 3) {
						continue; // not a date,rx,tx row: skipped
					}
					// Date,Received (bytes),Transmitted (bytes)
					String dateAsStr = sections[0];

					// parse each section, and store Period counters in the
					// importList
					try {
						periodStartDate = parseDate(dateAsStr);
						rx = Long.parseLong(sections[1]);
						tx = Long.parseLong(sections[2]);
					} catch (Exception e) {
						continue;
					}
					importList.add(new PeriodCounters(dateAsStr, rx, tx));

					// check if currentPeriod matches with the date that is being imported
					if (isCurrentPeriod(periodStartDate)) {
						currentRx = rx;
						currentTx = tx;
					}
				}
			} catch (IOException e) {
				throw new Exception("R.string.cannotReadFromFile", e);
			}

			// store the importList periodCounters into storage
			SharedPreferences.Editor editor = storage.edit(); // commit all changes at once
			
			for (PeriodCounters pc : importList) {
				// Only the fields for this usage type are replaced in the stored string; a date with
				// no entry gets one, with zeros for the other usage types.
				String value = storage.getString(pc.dateString, "0,0,0,0,0,0");
				String[] tokens= value.split(",");
				switch (usageType) {
				case LOCAL: // CSV structure: rx,tx,rxWifi,txWifi,rxRoaming,txRoaming
					tokens[0] = String.valueOf(pc.rx);
					tokens[1] = String.valueOf(pc.tx);
					break;
				case WIFI:
					if (tokens.length < 4) tokens = (value + ",0,0").split(","); // a 2-field entry gets wifi fields, at 0
					tokens[2] = String.valueOf(pc.rx);
					tokens[3] = String.valueOf(pc.tx);
					break;
				case ROAMING:
					if (tokens.length < 6) tokens = Arrays.copyOf((value + ",0,0,0,0").split(","), 6); // a 2- or 4-field entry gets the missing fields, at 0
					tokens[4] = String.valueOf(pc.rx);
					tokens[5] = String.valueOf(pc.tx);
					break;

				}
				StringBuilder newValue = new StringBuilder();
				newValue.append(tokens[0]).append(",").append(tokens[1]);
				if (tokens.length >= 4) {
					newValue.append(",").append(tokens[2]).append(",").append(tokens[3]);
				}
				if (tokens.length == 6) {
					newValue.append(",").append(tokens[4]).append(",").append(tokens[5]);
				}
				editor.putString(pc.dateString, newValue.toString());
			}
			editor.commit();
			
		} catch (Exception e) {
			errMsg = e.getMessage();
			Log.e(TAG, "importFromCsv: " + errMsg);
		}

		// If the file contains the current period, also update the current period counters
		if (currentRx != -1) {
			setCurrentPeriodLiveCounters(usageType, currentRx, currentTx);
		}

		return (errMsg == null) ? fileToImport.getPath() : errMsg;
	}

	/**
	 * @param date The calendar object to use to retrieve the date.
	 * @return The formatted date.
	 */
	public static String getFormattedDate(Calendar date) {
		// Keys in this pattern sort and compare as dates.
		return (String) DateFormat.format(DATE_FORMAT, date);
	}


	/**
	 * @return The current formatted date.
	 */
	public static String getFormattedDate() {
		return getFormattedDate(Calendar.getInstance());
	}

	public String getCounterType() {
		return counterType;
	}

	protected StartEndDatesDao startEndDatesDao;
	protected String storeId;

	/**
	 * Throws ParseException for text that is not yyyy-MM-dd. The result is at midnight in the
	 * default time zone.
	 */
	public static Calendar parseDate(String dateAsStr) throws ParseException {
		final SimpleDateFormat sdf = dateFormat.get();
		Date date = sdf.parse(dateAsStr);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

	protected abstract void setCurrentPeriodLiveCounters(UsageType usageType,
			long currentRx, long currentTx);
	protected abstract boolean isCurrentPeriod(Calendar periodStartDate);
	protected abstract Calendar getCurrentPeriodStartDate();
}
