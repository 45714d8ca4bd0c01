/*
 * Edits one network's data plan in a dialog: onBindDialogView fills the widgets from the saved
 * keys, and onDialogClosed writes them back only when the user pressed OK. Both build the key
 * prefix from the preference key through getNetwork, so the keys read and written always match.
 * The widgets kept in the fields are those of the last bound dialog.
 */
package com.valberia.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.valberia.R;

import java.util.Calendar;

/**
 * Dialog in which the user defines the plan of the network its key names (cellular_quota_pref or
 * wifi_quota_pref): quota and unit or unlimited, start date, repeat frequency and interval or no
 * expiry. OK stores them under the keys SettingsActivity reads, prefixed with the network, in one
 * commit; the start date is kept as milliseconds.
 */
public class QuotaPreference extends DialogPreference {
	private CheckBox _cbUnlimited;
	private EditText _etQuota;
	private Spinner _spUnit;
	private CheckBox _cbNoExpiry;
	private DatePicker _dpStartDate;
	private EditText _etRepeatFrequency;
	private Spinner _spRepeatInterval;

	public QuotaPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.quota_dialog);
	}

	/**
	 * "cellular" or "wifi": the prefix of the plan's keys.
	 */
	private String getNetwork() {
		// Takes the part of the key before "_quota_pref", e.g. cellular_quota_pref gives cellular;
		// a key without that suffix makes indexOf return -1 and substring throw.
		return getKey().substring(0, getKey().indexOf("_quota_pref"));
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		_cbUnlimited = view.findViewById(R.id.cbUnlimited);
		_etQuota = view.findViewById(R.id.etQuota);
		_spUnit = view.findViewById(R.id.spUnit);
		_cbNoExpiry = view.findViewById(R.id.cbNoExpiry);
		_dpStartDate = view.findViewById(R.id.dpStartDate);
		_etRepeatFrequency = view.findViewById(R.id.etRepeatFrequency);
		_spRepeatInterval = view.findViewById(R.id.spRepeatInterval);

		// unset keys show the defaults SettingsActivity falls back to
		SharedPreferences sp = getSharedPreferences();
		String net = getNetwork();
		_cbUnlimited.setChecked(sp.getBoolean(net + "_unlimited", true));
		_etQuota.setText(String.valueOf(sp.getFloat(net + "_quota", 0)));
		select(_spUnit, sp.getString(net + "_unit", "MB"));
		_cbNoExpiry.setChecked(sp.getBoolean(net + "_noExpiry", true));
		Calendar start = Calendar.getInstance();
		// An unset start date defaults to the current time, which the date picker shows as today.
		start.setTimeInMillis(sp.getLong(net + "_startdate", start.getTimeInMillis()));
		_dpStartDate.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
		_etRepeatFrequency.setText(String.valueOf(sp.getInt(net + "_repeatFrequency", 1)));
		select(_spRepeatInterval, sp.getString(net + "_repeatInterval", "month(s)"));
	}

	/**
	 * Selects the item whose text equals value; when several match the last wins, and when none
	 * match the spinner keeps its selection.
	 */
	private static void select(Spinner spinner, String value) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString().equals(value))
				spinner.setSelection(i);
		}
	}

	/**
	 * Gives the trimmed text, or emptyValue when the field is blank, so an empty quota is saved as
	 * 0 and an empty repeat frequency as 1.
	 */
	private static String textOf(EditText editText, String emptyValue) {
		String text = editText.getText().toString().trim();
		return text.length() == 0 ? emptyValue : text;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Cancel leaves every key untouched.
		if (!positiveResult)
			return;

		Calendar start = Calendar.getInstance();
		// clear drops the current hour and minute, so the saved start is 00:00 of the picked day
		// in the default time zone rather than that day at the time the dialog closed.
		start.clear();
		start.set(_dpStartDate.getYear(), _dpStartDate.getMonth(), _dpStartDate.getDayOfMonth());

		String net = getNetwork();
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(net + "_unlimited", _cbUnlimited.isChecked());
		editor.putFloat(net + "_quota", Float.parseFloat(textOf(_etQuota, "0")));
		editor.putString(net + "_unit", _spUnit.getSelectedItem().toString());
		editor.putBoolean(net + "_noExpiry", _cbNoExpiry.isChecked());
		editor.putLong(net + "_startdate", start.getTimeInMillis());
		editor.putInt(net + "_repeatFrequency", Integer.parseInt(textOf(_etRepeatFrequency, "1")));
		editor.putString(net + "_repeatInterval", _spRepeatInterval.getSelectedItem().toString());
		// The preference's own key changes on every save, so SettingsActivity refreshes the
		// summary and the default counter even when only the start date or the expiry changed.
		editor.putLong(getKey(), System.currentTimeMillis());
		// commit writes synchronously, so the whole plan, timestamp key included, is stored before
		// this method returns.
		editor.commit();
	}
}
