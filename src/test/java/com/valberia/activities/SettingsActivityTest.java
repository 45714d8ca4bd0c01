/*
 * Tests SettingsActivity's preferences and the values they store. Each test gets a new activity,
 * built and set up in the field initialisers, and the After method destroys it. The quota test
 * fills in the dialog and saves it, then reads the default cellular counter back through
 * UsageCounterService. The remaining tests set preference values directly and check the stored
 * value and the summary.
 */
package com.valberia.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.valberia.R;
import com.valberia.domainservices.UsageCounterService;
import com.valberia.entities.UsageCounter;
import com.valberia.preference.QuotaPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	/**
	 * JUnit creates a new test instance for every test method, so each test starts from a newly
	 * set up activity.
	 */
	private final ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
	private final SettingsActivity activity = controller.get();

	@After
	public void releaseHelper() {
		controller.destroy();
	}

	@Test
	public void planEnteredInQuotaDialogReachesDefaultCounterAndSummary() {
		QuotaPreference pref = (QuotaPreference) activity.findPreference("cellular_quota_pref");
		// Clicking the preference opens its dialog, which the next line fetches.
		pref.performClick(activity.getPreferenceScreen());
		AlertDialog dialog = (AlertDialog) pref.getDialog();
		((CheckBox) dialog.findViewById(R.id.cbUnlimited)).setChecked(false);
		((EditText) dialog.findViewById(R.id.etQuota)).setText("2.5");
		((Spinner) dialog.findViewById(R.id.spUnit)).setSelection(1);
		((CheckBox) dialog.findViewById(R.id.cbNoExpiry)).setChecked(false);
		((DatePicker) dialog.findViewById(R.id.dpStartDate)).updateDate(2024, 0, 15);
		((EditText) dialog.findViewById(R.id.etRepeatFrequency)).setText("2");
		// Only the positive button saves the dialog's values into the preference and the counter.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("2.5 GB per 2 month(s)", pref.getSummary());
		UsageCounter counter = new UsageCounterService(activity.getHelper()).getDefaultCellularBillingCounter();
		assertEquals("GB", counter.getQuotaUnit());
		// 2.5 GB is 2560 MB, which is 2560 × 1024 × 1024 = 2,684,354,560 bytes.
		assertEquals(2560L * 1024 * 1024, counter.getQuotaInBytes());
		assertEquals(new GregorianCalendar(2024, 0, 15).getTime(), counter.getStartDateTime());
		// A repeat of 2 months from 15 January ends on 15 March, month index 2.
		assertEquals(new GregorianCalendar(2024, 2, 15).getTime(), counter.getEndDateTime());
	}

	@Test
	public void everyListPreferenceShowsTheChosenEntryAsItsSummary() {
		assertListSummaries(activity.getPreferenceScreen());
	}

	/**
	 * Recurses into nested groups so that list preferences inside categories are checked too.
	 */
	private static void assertListSummaries(PreferenceGroup group) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference pref = group.getPreference(i);
			if (pref instanceof PreferenceGroup)
				assertListSummaries((PreferenceGroup) pref);
			if (!(pref instanceof ListPreference))
				continue;
			ListPreference list = (ListPreference) pref;
			for (int entry = 0; entry < list.getEntries().length; entry++) {
				// Each entry value is chosen in turn, and the summary must become the label shown
				// for that entry.
				list.setValue(list.getEntryValues()[entry].toString());
				assertEquals(list.getEntries()[entry].toString(), list.getSummary().toString());
			}
		}
	}

	@Test
	public void disableLimitAbove100IsClampedTo100() {
		EditTextPreference pref = (EditTextPreference) activity.findPreference("wifi_disable_limit");
		// Values above 100 are stored as 100, and the summary uses the stored value.
		pref.setText("150");

		assertEquals("100", pref.getSharedPreferences().getString("wifi_disable_limit", null));
		assertEquals("disable WiFi at 100% of plan quota used", pref.getSummary());
	}

	@Test
	public void clearedDisableLimitGoesBackTo99() {
		for (String network : new String[] {"Cellular", "WiFi"}) {
			EditTextPreference pref = (EditTextPreference) activity.findPreference(network.toLowerCase() + "_disable_limit");
			// An empty text is stored as 99 for both networks; the summary uses the network name
			// as written in the loop.
			pref.setText("");

			assertEquals("99", pref.getSharedPreferences().getString(pref.getKey(), null));
			assertEquals("disable " + network + " at 99% of plan quota used", pref.getSummary());
		}
	}
}
