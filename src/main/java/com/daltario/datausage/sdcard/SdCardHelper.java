package com.daltario.datausage.sdcard;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class SdCardHelper {
	private static final String TAG = "3gwp.SdCardHelper";

	/** The app's root dir name on SD card. */
	public static final String G3DOG_DIR = "libDataUsage";

	/** The dir on SD card where backup files are created/found. */
	public static final String BACKUP_DIR = "backup";

	/**
	 * The dir on SD card where CSV export files are created/found.
	 */
	public static final String CSV_DIR = "csv";

	/**
	 * This method creates (if necessary) and returns the dir for backup
	 * files.
	 */
	public static File getBackupDir(Context context) {
		// mkdir creates only one level, so the parent app dir is created first by
		// get3GWatchdogDir.
		File dir = new File(get3GWatchdogDir(context), BACKUP_DIR);
		if (!dir.exists()) {
			// The failure is ignored. Callers get a File that may not exist and must check it
			// themselves.
			if (!dir.mkdir()) {
				// mkdir failed: probably the SD card is read-only
			}
		}
		/*
		 * either way we assume the user knows what he's doing - return the
		 * unwritable dir.
		 */
		return dir;
	}

	/**
	 * Creates and returns the dir for CSV files.
	 * 
	 * @return the dir, whether it exists or not (it may have already existed or
	 *         not).
	 */
	public static File getCsvDir(Context context) {
		File dir = new File(get3GWatchdogDir(context), CSV_DIR);
		if (!dir.exists()) {
			if (!dir.mkdir()) {
				// mkdir failed or denied: we can't handle CSV now
			}
		}
		return dir;
	}

	/**
	 * Creates (if necessary) and returns the app's dir.
	 * 
	 * @return the dir object, whether it exists or not.
	 */
	public static File get3GWatchdogDir(Context context) {
		// Uses mkdir, so this succeeds only if the storage root already exists.
		File dir = new File(getRootDir(context, true), G3DOG_DIR);
		if (!dir.exists()) {
			if (!dir.mkdir()) {
				// mkdir failed: probably the SD card is read-only
			}
		}
		/*
		 * either way we assume the user knows what he's doing - return the
		 * unwritable dir.
		 */
		return dir;
	}

	/**
	 * Returns SD card root dir.
	 * 
	 * @param exceptionIfReadOnly
	 *            if true, checks whether the SD card root dir is writable
	 */
	public static File getRootDir(Context context, boolean exceptionIfReadOnly) {
		File dir = Environment.getExternalStorageDirectory();
		if (exceptionIfReadOnly && !dir.canWrite()) {
		}
		return dir;
	}

}
