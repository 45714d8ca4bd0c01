package com.daltario.datausage.rtt;

import android.content.Context;
import android.util.Log;

import com.daltario.datausage.util.TechParamsHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class is the common protocol to measure Tx and Rx speed of any tech.
 */
public class SpeedMeter {
	/** Parent class tag for logging. */
	private static final String TAG = "3gw.SpeedMeter";

	/** By default, we keep 1 minute of speed samples. */
	private static final int DEFAULT_MAX_SECONDS_KEPT = 60; // 1 min

	private Context context;
	private String id;
	/**
	 * Samples are kept oldest first. Purging relies on ascending timestamps and stops at the first
	 * sample still inside the window.
	 */
	private ArrayList<Sample> samples;
	private int maxSecondsKept;

	/** the key with which we store the state in the platform storage. */
	private String storageKey;

	public SpeedMeter(Context context, String id, int maxSecondsKept) {
		this.id = id;
		// Meters built with the same id share one stored state. For example, id "wifi" gives the
		// key "SPEED_SAMPLES_wifi".
		this.storageKey = "SPEED_SAMPLES_" + id;
		this.context = context;
		this.maxSecondsKept = maxSecondsKept;
		samples = new ArrayList<SpeedMeter.Sample>();
	}

	public SpeedMeter(Context context, String id) {
		this(context, id, DEFAULT_MAX_SECONDS_KEPT);
	}

	/**
	 * @return the id of this speed meter.
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return a copy of this speed meter's samples.
	 */
	public synchronized List<Sample> getSamples() {
		// A copy lets callers iterate without holding the lock. Sample fields are final, so
		// sharing the elements is harmless.
		return new ArrayList<Sample>(samples);
	}

	/**
	 * @param samples
	 *            The samples to set in this speed meter.
	 */
	public synchronized void setSamples(List<Sample> samples) {
		// The given order is kept as is, so the list must be oldest first for the purge below to
		// drop the right samples.
		this.samples.clear();
		for (Sample sample : samples) {
			this.samples.add(sample);
		}
		purgeOldSamples();
	}

	/**
	 * Reset this speed meter data.
	 */
	public synchronized void reset() {
		samples.clear();
	}

	/**
	 * Add a measurement to the meter.
	 * 
	 * @param rxSpeed
	 *            receive speed
	 * @param txSpeed
	 *            transmission speed
	 * @param timestamp
	 *            time measurement
	 */
	public synchronized void addMeasurement(long rxSpeed, long txSpeed,
			long timestamp) {
		// Appended at the end. Timestamps must not decrease: the purge stops at the first recent
		// sample, so any older sample placed after it is kept.
		samples.add(new Sample(rxSpeed, txSpeed, timestamp));
		purgeOldSamples();
	}

	/**
	 * Add a measurement to the meter.
	 * 
	 * @param rxSpeed
	 *            receive speed
	 * @param txSpeed
	 *            transmission speed
	 */
	public void addMeasurement(long rxSpeed, long txSpeed) {
		addMeasurement(rxSpeed, txSpeed, System.currentTimeMillis());
	}

	/**
	 * Set the max time to keep samples.
	 */
	public void setMaxSecondsKept(int maxSecondsKept) {
		// Only a shrinking window can drop samples. Growing it does not bring back samples that
		// were already purged.
		boolean windowShrinks = (maxSecondsKept < this.maxSecondsKept);

		this.maxSecondsKept = maxSecondsKept;

		if (windowShrinks) {
			purgeOldSamples();
		}
	}

	/**
	 * @return the max time to keep samples, in sec.
	 */
	public int getMaxSecondsKept() {
		return maxSecondsKept;
	}

	/**
	 * Purge old samples (according to current time).
	 */
	public void purgeOldSamples() {
		long now = System.currentTimeMillis();
		purgeOldSamples(now);
	}

	/**
	 * Purge old samples.
	 * 
	 * @param refTime
	 *            the reference time to use.
	 */
	private synchronized void purgeOldSamples(long refTime) {
		// For example, with 60 s kept and refTime 100000, minTimestamp is 40000. A sample at 40000
		// is kept and one at 39999 is removed.
		long minTimestamp = refTime - (maxSecondsKept * 1000);
		Iterator<Sample> sampleIt = samples.iterator();
		while (sampleIt.hasNext()) {
			Sample sample = sampleIt.next();
			if (sample.timestampMs >= minTimestamp) {
				// this sample is still valid - exit loop.
				break;
			}
			sampleIt.remove();
		}
	}

	/**
	 * Store the state of this speed meter.
	 */
	public synchronized void saveState() {

		// Serialize samples
		String speedSamplesCsv = serializeSpeedSamplesToCsv(samples);

		// Written as one flat CSV string of rx,tx,timestamp triples.
		TechParamsHelper.storeStringParam(context, storageKey, speedSamplesCsv);

		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, "saved state.");
	}

	/**
	 * Restores the state of this speed meter.
	 * 
	 * @return true if state was restored, false if none was found.
	 */
	public synchronized boolean restoreState() {
		boolean restored = true;

		String speedSamplesCsv = TechParamsHelper.loadStringParam(context,
				storageKey, null);

		if (speedSamplesCsv == null) {
			restored = false;

			if (Log.isLoggable(TAG, Log.DEBUG))
				Log.d(TAG, "no state to restore.");

		} else {
			// Parse data
			samples = deserializeSpeedSamplesFromCsv(speedSamplesCsv);

			if (Log.isLoggable(TAG, Log.DEBUG))
				Log.d(TAG, "restored state.");

			// Restored samples may be older than the window, for example after a restart.
			purgeOldSamples();
		}

		return restored;
	}

	private String serializeSpeedSamplesToCsv(List<Sample> samples) {
		// Two samples (10,20,1000) and (30,40,2000) give "10,20,1000,30,40,2000". An empty list
		// gives an empty string.
		StringBuffer buf = new StringBuffer();
		for (Sample sample : samples) {
			if (buf.length() > 0)
				buf.append(',');
			buf.append(Long.toString(sample.rxSpeed)).append(',')
					.append(Long.toString(sample.txSpeed)).append(',')
					.append(Long.toString(sample.timestampMs));
		}
		return buf.toString();
	}

	private ArrayList<Sample> deserializeSpeedSamplesFromCsv(String csv) {
		String[] values = csv.split(",");
		int valueCnt = values.length;

		if ((valueCnt % 3) != 0) {
			if (Log.isLoggable(TAG, Log.WARN))
				Log.w(TAG,
						String.format(
								"deserializeSpeedSamplesFromCsv: value count (%d) is not a multiple of 3",
								valueCnt));

			// restrict to multiples of 3
			valueCnt -= valueCnt % 3;
		}

		ArrayList<Sample> samples = new ArrayList<Sample>();

		for (int i = 0; i < valueCnt; i += 3) {
			long rxSpeed = Long.valueOf(values[i]);
			long txSpeed = Long.valueOf(values[i + 1]);
			long timestamp = Long.valueOf(values[i + 2]);
			samples.add(new Sample(rxSpeed, txSpeed, timestamp));
		}

		return samples;
	}

	/**
	 * This class represents one RX/TX speed sample.
	 */
	public static class Sample {
		public final long rxSpeed;
		public final long txSpeed;
		public final long timestampMs;

		public Sample(long rxSpeed, long txSpeed, long timestampMs) {
			this.rxSpeed = rxSpeed;
			this.txSpeed = txSpeed;
			this.timestampMs = timestampMs;
		}
	}

}
