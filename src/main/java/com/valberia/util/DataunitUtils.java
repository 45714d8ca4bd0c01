/*
 * Converts byte counts to the binary KB, MB and GB units (1024 steps) for quotas and for text
 * shown to the user, whose unit comes from the display preference.
 */
package com.valberia.util;

import android.content.Context;

import com.valberia.entities.enums.PrefKeys;
import com.valberia.entities.enums.QuotaUnit;

public class DataunitUtils {

	private static final long KB = 1024;
	private static final long MB = KB * 1024;
	private static final long GB = MB * 1024;

	static long getBytesPerUnit(String unit) {
		if (unit.equals(QuotaUnit.GB))
			return GB;
		if (unit.equals(QuotaUnit.KB))
			return KB;
		// Any other unit, AUTO included, counts as MB.
		return MB;
	}

	/**
	 * bytes in the unit of the display preference, e.g. "1.50 GB"; AUTO takes the largest unit
	 * that holds at least one.
	 */
	public static String formatData(long bytes, Context context) {
		String unit = PreferenceUtils.GetPreference(PrefKeys.DATAUNIT_DISPLAY_PREF, QuotaUnit.AUTO, context);
		if (unit.equals(QuotaUnit.AUTO)) {
			if (bytes >= GB)
				unit = QuotaUnit.GB;
			else if (bytes >= MB)
				unit = QuotaUnit.MB;
			else
				unit = QuotaUnit.KB;
		}
		// E.g. 1610612736 bytes in AUTO picks GB and gives "1.50 GB"; 512 bytes gives "0.50 KB".
		// The format uses the default locale.
		return String.format("%.2f %s", (double) bytes / getBytesPerUnit(unit), unit);
	}

	public static float getMBFromBytes(long bytes) {
		return (float) bytes / MB;
	}
}
