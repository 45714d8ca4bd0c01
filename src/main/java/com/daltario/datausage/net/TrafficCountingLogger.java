/*
 * Appends traffic-counting snapshots as CSV lines to a text file and lets callers read the file
 * back. Each public record call first goes through preRecord, which opens an append-mode writer on
 * first use, counts the lines already there, and trims the file to its newest lines once it grows
 * past the maximum. If the writer can't be opened, the logger is disabled for good. getRecord
 * builds structured records from the current connection, counting method and tethering state. A
 * record equal to the last one written is skipped, so repeated identical samples produce one line,
 * and CountingRecord marks byte trends against the previous record.
 */
package com.daltario.datausage.net;

import android.content.Context;
import android.util.Log;

import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.net.NetworkMonitor.UsageCountingMethod;
import com.daltario.datausage.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrafficCountingLogger {
	private static final String TAG = "3gw.countingLogger";

	/**
	 * Once lineCnt exceeds 1000, the file is rewritten keeping only its last 750 lines, so after a
	 * trim it can grow by about 250 lines before the next one.
	 */
	private static final int LOG_FILE_MAX_LINES = 1000;
	private static final int LOG_FILE_TRUNCATED_LINE_CNT = 750;

	private String logFilename;
	private boolean failSilently;
	private File logFile;

	// used for log append mode
	private BufferedWriter writer;
	/**
	 * Set when the writer can't be created; from then on preRecord refuses every record for the
	 * life of this object.
	 */
	private boolean loggerUnavailable;
	/**
	 * Lines believed to be in the file: seeded from a full read when the writer opens, incremented
	 * per successful write, and reset by truncation.
	 */
	private int lineCnt;

	/**
	 * Null until the first structured record is written, which is also what triggers the header
	 * line; trend marks compare against this record.
	 */
	private CountingRecord lastRecorded;

	public TrafficCountingLogger(String logFilename, boolean failSilently) {
		this.logFilename = logFilename;
		this.failSilently = failSilently;
		this.writer = null;
		this.loggerUnavailable = false;
		this.lineCnt = 0;
		this.lastRecorded = null;
	}

	public void record(Context context, String text) {
		if (!preRecord(context))
			return;
		// Free-text lines get only a time-of-day prefix, e.g. text "reset" at 14:03:09 is written
		// as "14:03:09,reset".
		write(context, String.format("%s,%s", CountingRecord.sdf.format(new Date()), text));
	}

	public void record(Context context, CountingRecord countingRecord) {
		if (!preRecord(context))
			return;

		if (lastRecorded == null) // header line before the first record
			write(context, "time,rx[Ns]Bytes,rxVariation,tx[Ns]Bytes,txVariation,rxLast|rxNsDay,txLast|txNsDay,deltaCounted,mobileCx,wifiCx,tethering,mobileCountingMethod,iface,tetheredIfaces");
		// Unchanged samples are dropped without writing; equality ignores the timestamp, the last
		// counters and deltaCounted, so a sample differing only in those is not logged.
		if (countingRecord.equals(lastRecorded))
			return;

		write(context, countingRecord.toRichString(context, lastRecorded));
		// Stored only after the line is written, so the next record's trends are measured against
		// this one.
		lastRecorded = countingRecord;
	}

	public void record(Context context, long rxBytes, long txBytes, long rxNsDay, long txNsDay, long deltaCounted) {
		record(context, getRecord(context, rxBytes, txBytes, rxNsDay, txNsDay, deltaCounted));
	}

	public CountingRecord getRecord(Context context, long rxBytes, long txBytes, long rxNsDay, long txNsDay, long deltaCounted) {
		boolean usesNetworkStats = NetworkMonitor.useNetworkStatsFunctions(context);
		boolean usesPreFroyoStats = !NetworkMonitor.useTrafficStatsFunctions(context);
		boolean connectedToWifi = NetHelper.isConnectedToInternetViaWifi(context);
		// -1 stands for no mobile connection and is rendered as "-" by getMobileNetStateStr.
		int mobileNetClass = -1;
		String ifaceName = null;
		if (NetHelper.isConnectedToInternetViaMobile(context)) {
			int mobileNetSubtype = NetHelper.getNetworkSubtype(context);
			mobileNetClass = NetHelper.getNetworkClass(mobileNetSubtype, true);
			// An interface name is looked up only for mobile under the pre-Froyo method without
			// network stats, or for Wi-Fi when network stats are not used; otherwise it stays null
			// and the record shows "-".
			if (usesPreFroyoStats && !usesNetworkStats)
				ifaceName = NetHelper.getMobileNetworkInterfaceName(context);
		}
		else if (connectedToWifi && !usesNetworkStats) {
			ifaceName = NetHelper.getWifiNetworkInterfaceName(context);
		}
		// NETWORK_STATS takes precedence; PRE_FROYO is chosen only when network stats are off and
		// traffic stats functions are not in use.
		NetworkMonitor.UsageCountingMethod countingMethod =
				usesNetworkStats ? NetworkMonitor.UsageCountingMethod.NETWORK_STATS
						: (usesPreFroyoStats ? NetworkMonitor.UsageCountingMethod.PRE_FROYO
								: NetworkMonitor.UsageCountingMethod.TRAFFIC_STATS);
		TetheringStateTracker tstracker = TetheringStateTracker.createOrGetInstance(context);
		return new CountingRecord(rxBytes, txBytes, rxNsDay, txNsDay, deltaCounted, mobileNetClass, connectedToWifi,
				tstracker.getState(), countingMethod, ifaceName, getTetheredInterfaceNames(tstracker));
	}

	/**
	 * Joins tethered interface names in the order Wi-Fi, USB, Bluetooth with "+", e.g. Wi-Fi name
	 * a and Bluetooth name b give "a+b". Gives "?" for an unknown state, "-" for state 0, and an
	 * empty string if the state is nonzero but no name is known.
	 */
	private String getTetheredInterfaceNames(TetheringStateTracker tstracker) {
		Integer tetheringState = tstracker.getState();
		String ret;
		if (tetheringState == null)
			ret = "?";
		else if (tetheringState.intValue() == 0)
			ret = "-";
		else {
			StringBuilder buf = new StringBuilder();
			String iface;
			iface = tstracker.getWifiTetheredInterfaceName();
			if (iface != null)
				buf.append(iface);
			iface = tstracker.getUsbTetheredInterfaceName();
			if (iface != null)
				buf.append(buf.length() > 0 ? "+" : "").append(iface);
			iface = tstracker.getBluetoothTetheredInterfaceName();
			if (iface != null)
				buf.append(buf.length() > 0 ? "+" : "").append(iface);
			ret = buf.toString();
		}
		return ret;
	}

	// decide to log to text file, and get ready to do so
	private boolean preRecord(Context context) {
		boolean ret;
		if (loggerUnavailable)
			ret = false;
		else {
			// First use: open the writer and count the lines already in the file, so the size
			// limit covers lines from earlier sessions too.
			if (writer == null) {
				if (!initWriter(context))
					return false;
				lineCnt = readLogFileLines().size();
			}
			// Checked before writing, so the file can reach 1001 lines; the following record call
			// trims it before adding more.
			if (lineCnt > LOG_FILE_MAX_LINES)
				truncateFileIfTooBig(context);
			ret = true;
		}
		return ret;
	}

	/**
	 * Opens logFile in append mode and returns true on success. On failure it marks the logger
	 * unavailable, then throws G3WatchdogException unless failSilently is set, in which case it
	 * only logs a warning.
	 */
	private boolean initWriter(Context context) {
		logFile = Util.get3gwFilePath(context, logFilename);
		try {
			writer = new BufferedWriter(new FileWriter(logFile, true));
		}
		catch (IOException e) {
			writer = null;
			loggerUnavailable = true;
			String errmsg = String.format("Can't create writer for %s: %s", logFilename, e);
			if (!failSilently)
				throw new G3WatchdogException(TAG, errmsg);
			else if (Log.isLoggable(TAG, Log.WARN))
				Log.w(TAG, errmsg);
		}
		return !loggerUnavailable;
	}

	/**
	 * Flushes after every line so readLogFileLines sees it at once; lineCnt grows only when the
	 * write succeeds, and write errors are not propagated.
	 */
	private synchronized void write(Context context, String line) {
		try {
			writer.write(line + "\n");
			writer.flush();
			++lineCnt;
		}
		catch (IOException e) {
			if (!failSilently && Log.isLoggable(TAG, Log.WARN))
				Log.w(TAG, String.format("Can't write to %s: %s", logFilename, e));
		}
	}

	/**
	 * Re-reads the file instead of trusting lineCnt and rewrites only if the real count exceeds
	 * the maximum. Example: 1001 lines keeps indexes 251 to 1000, 750 lines, and lineCnt becomes
	 * 750.
	 */
	private synchronized boolean truncateFileIfTooBig(Context context) {
		boolean truncated = false;
		List<String> lines = readLogFileLines();
		final int lineCnt = lines.size();
		if (lineCnt > LOG_FILE_MAX_LINES) {
			truncated = true;
			try {
				// Opened without append, so the file is replaced by the kept tail.
				BufferedWriter truncatedOut = new BufferedWriter(new FileWriter(logFile));
				try {
					for (int i = lineCnt - LOG_FILE_TRUNCATED_LINE_CNT; i < lineCnt; ++i)
						truncatedOut.write(lines.get(i) + "\n");
					// reflect truncated file
					this.lineCnt = LOG_FILE_TRUNCATED_LINE_CNT;
				} finally {
					truncatedOut.close();
				}
			}
			catch (IOException e) {
				if (!failSilently && Log.isLoggable(TAG, Log.WARN))
					Log.w(TAG, String.format("Can't truncate %s: %s", logFilename, e));
			}
		}
		return truncated;
	}

	public synchronized String getLogContent(int lastNLines) {
		StringBuilder buf = new StringBuilder();
		List<String> lines = readLogFileLines();
		int originalLineCnt;
		int firstLineToBeShownIdx = (lastNLines <= 0 || lastNLines > (originalLineCnt = lines.size())) ? 0
				: originalLineCnt
				- lastNLines;
		int lineCnt = 0;
		for (String line : readLogFileLines()) {
			if (lineCnt >= firstLineToBeShownIdx)
				buf.append(line).append('\n');
			++lineCnt;
		}
		return buf.toString();
	}

	/**
	 * Returns an empty list while logFile is unset (before initWriter) or the file doesn't exist;
	 * on a read error it keeps whatever lines were read before the failure.
	 */
	public synchronized List<String> readLogFileLines() {
		List<String> lines = new ArrayList<String>();
		if (logFile != null && logFile.exists())
			try {
				FileReader fstream = new FileReader(logFile);
				BufferedReader logIn = new BufferedReader(fstream);
				try {
					String fileLine;
					while ((fileLine = logIn.readLine()) != null)
						lines.add(fileLine);
				} finally {
					logIn.close();
					fstream.close();
				}
			}
			catch (IOException e) {
				if (!failSilently && Log.isLoggable(TAG, Log.WARN))
					Log.w(TAG, String.format("Can't read from %s: %s", logFilename, e));
			}
		return lines;
	}

	/**
	 * One traffic sample plus the connection context at the moment it was built; the timestamp is
	 * taken in the constructor.
	 */
	public static class CountingRecord {
		/**
		 * Shared by all records and by free-text lines; formats time of day only.
		 */
		static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		static final String ROAMING_INDICATOR = "/R";
		/**
		 * 200 MiB, i.e. 1024 * 1024 * 200 = 209,715,200 bytes.
		 */
		static final long HIGHLIGHT_INCREASE_THRESHOLD = 1024 * 1024 * 200;

		long rxBytes;
		long txBytes;
		long rxLast;
		long txLast;
		long timestamp;
		long deltaCounted;
		int mobileNetworkClass;
		boolean connectedWifi;
		Integer tetheringState;
		UsageCountingMethod countingMethod;
		String ifaceName;
		String tetherIfaceNames;

		public CountingRecord(long rxBytes, long txBytes, long rxLast, long txLast, long deltaCounted,
				int mobileNetworkClass, boolean connectedWifi, Integer tetheringState,
				UsageCountingMethod countingMethod, String ifaceName, String tetheredIfaceNames) {
			this.timestamp = System.currentTimeMillis();
			this.rxBytes = rxBytes;
			this.txBytes = txBytes;
			this.rxLast = rxLast;
			this.txLast = txLast;
			this.deltaCounted = deltaCounted;
			this.mobileNetworkClass = mobileNetworkClass;
			this.connectedWifi = connectedWifi;
			this.tetheringState = tetheringState;
			this.countingMethod = countingMethod;
			// Null interface names become "-", so equals can call equals on these fields and the
			// CSV never shows "null".
			this.ifaceName = ifaceName == null ? "-" : ifaceName;
			this.tetherIfaceNames = tetheredIfaceNames == null ? "-" : tetheredIfaceNames;
		}

		/**
		 * Compact form without time, trends or delta; the counting method is written as its enum
		 * ordinal.
		 */
		@Override
		public String toString() {
			return String
					.format("%d,%d,%d,%d,%d,%d,%s,%d,%s,%s",
							rxBytes, txBytes, rxLast, txLast, mobileNetworkClass, connectedWifi ? 1 : 0,
							tetheringState != null ? tetheringState : "?", countingMethod.ordinal(),
							ifaceName, tetherIfaceNames);
		}

		/**
		 * Builds one CSV line in the column order of the header written by record. Trend marks are
		 * a blank for the first record or when the counting method differs from the previous
		 * record's, so counts from different methods are not compared.
		 */
		public String toRichString(Context context, CountingRecord lastRecorded) {
			String rxBytesStr = Long.toString(rxBytes);
			String txBytesStr = Long.toString(txBytes);
			String rxTrend, txTrend;
			if (lastRecorded == null || countingMethod != lastRecorded.countingMethod) {
				rxTrend = txTrend = " ";
			}
			else {
				rxTrend = getTrendMark(rxBytes, lastRecorded.rxBytes);
				txTrend = getTrendMark(txBytes, lastRecorded.txBytes);
			}
			return String.format("%s,%s,%s,%s,%s,%d,%d,%d,%s,%s,%s,%s,%s,%s",
					sdf.format(new Date(timestamp)), rxBytesStr, rxTrend, txBytesStr, txTrend,
					rxLast, txLast, deltaCounted,
					getMobileNetStateStr(context), (connectedWifi ? "Wifi" : "-"), getTetheringStateStr(),
					getCountingMethodStr(countingMethod), ifaceName, tetherIfaceNames);
		}

		/**
		 * Two-letter codes for each counting method; any other value falls back to "NS".
		 */
		private String getCountingMethodStr(UsageCountingMethod method) {
			String ret;
			switch (method) {
			case PRE_FROYO:
				ret = "PF";
				break;
			case TRAFFIC_STATS:
				ret = "TS";
				break;
			case NETWORK_STATS:
				ret = "NS";
				break;
			default:
				ret = "NS";
			}
			return ret;
		}

		/**
		 * Gives "+" when the counter rose, "---" when it fell and "=" when it is unchanged.
		 */
		private String getTrendMark(long val, long lastVal) {
			return val > lastVal ? "+" : val < lastVal ? "---" : val == lastVal ? "="
					: (lastVal - val > HIGHLIGHT_INCREASE_THRESHOLD ? "+++" : "+");
		}

		/**
		 * Roaming is read from the context when the line is rendered, not stored in the record, so
		 * "/R" after the class name reflects the device state at write time.
		 */
		private String getMobileNetStateStr(Context context) {
			String ret;
			if (mobileNetworkClass == -1)
				ret = "-";
			else {
				StringBuilder buf = new StringBuilder(NetHelper.getNetworkClassName(mobileNetworkClass));
				if (NetHelper.isRoaming(context))
					buf.append(ROAMING_INDICATOR);
				ret = buf.toString();
			}
			return ret;
		}

		/**
		 * Decodes the bit flags into codes joined by "+", e.g. a state with the Wi-Fi and
		 * Bluetooth flags set gives "WT+BT"; null gives "?" and 0 gives "-".
		 */
		private String getTetheringStateStr() {
			String ret;
			if (tetheringState == null)
				ret = "?";
			else if (tetheringState.intValue() == 0)
				ret = "-";
			else {
				StringBuilder buf = new StringBuilder();
				// bit flags: 1 = wifi, 2 = usb, 4 = bluetooth
				if ((tetheringState & TetheringStateTracker.STATE_WIFI_TETHERED) != 0)
					buf.append("WT");
				if ((tetheringState & TetheringStateTracker.STATE_USB_TETHERED) != 0)
					buf.append(buf.length() > 0 ? "+" : "").append("UT");
				if ((tetheringState & TetheringStateTracker.STATE_BLUETOOTH_TETHERED) != 0)
					buf.append(buf.length() > 0 ? "+" : "").append("BT");
				ret = buf.toString();
			}
			return ret;
		}

		/**
		 * Compares byte counts, mobile class, Wi-Fi, tethering state, counting method and both
		 * interface strings; this is what record uses to spot unchanged samples.
		 */
		@Override
		public boolean equals(Object obj) {
			boolean ret = false;
			if (obj != null && obj instanceof CountingRecord) {
				CountingRecord other = (CountingRecord) obj;
				if (other.rxBytes == this.rxBytes && other.txBytes == this.txBytes
						&& other.mobileNetworkClass == this.mobileNetworkClass
						&& other.connectedWifi == this.connectedWifi
						&& other.tetheringState == this.tetheringState
						&& other.countingMethod == this.countingMethod
						&& other.ifaceName.equals(this.ifaceName)
						&& other.tetherIfaceNames.equals(this.tetherIfaceNames))
					ret = true;
			}
			return ret;
		}
	}
}
