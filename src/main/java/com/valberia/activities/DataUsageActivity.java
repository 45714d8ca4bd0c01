/*
 * onCreate sets the network flag from the preference and wires the radio group, onResume registers
 * for USAGE_UPDATED and redraws, and onPause unregisters. Every redraw goes through setView, which
 * reads the chosen default counter and the history from the database again and rebuilds both
 * charts. Besides _isCellularView the screen keeps no usage state of its own.
 */
package com.valberia.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.stmt.QueryBuilder;
import com.valberia.R;
import com.valberia.domainservices.UsageCounterService;
import com.valberia.entities.ArchivedUsageCounter;
import com.valberia.entities.UsageCounter;
import com.valberia.entities.UsageLog;
import com.valberia.entities.enums.LaunchScreenPrefs;
import com.valberia.entities.enums.NetworkDataType;
import com.valberia.entities.enums.PrefKeys;
import com.valberia.orm.sqlite.DatabaseHelper;
import com.valberia.services.UsageUpdateService;
import com.valberia.util.DataunitUtils;
import com.valberia.util.PreferenceUtils;
import com.valberia.views.PlanDetailHistoryChart;
import com.valberia.views.PlanHistoryChart;

import java.sql.SQLException;
import java.util.List;

/**
 * The launcher screen: starts UsageUpdateService and shows the default cellular or WiFi billing
 * counter as the widget does, with the archived periods' chart and the current period's daily
 * chart. It opens on the network of launch_screen_pref and refreshes on every usage update.
 */
public class DataUsageActivity extends OrmLiteBaseActivity<DatabaseHelper> {

	private final String LOG_TAG = getClass().getSimpleName();
	/**
	 * Taken once in onCreate from the base class and shared by the counter service and the history
	 * queries.
	 */
	private DatabaseHelper _helper;
	private UsageCounterService _usageCounterService;
	/**
	 * Which network is shown; set in onCreate from the preference and later by the radio group,
	 * and read by every setView.
	 */
	private boolean _isCellularView;

	/**
	 * Registered only between onResume and onPause, so broadcasts while the screen is hidden cause
	 * no redraw; onResume redraws anyway on return.
	 */
	private final BroadcastReceiver _usageUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setView();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		_helper = getHelper();
		_usageCounterService = new UsageCounterService(_helper);
		// Any stored value other than CELLULAR opens the WiFi view.
		_isCellularView = PreferenceUtils.GetPreference(PrefKeys.LAUNCH_SCREEN_PREF, LaunchScreenPrefs.CELLULAR, this).equals(LaunchScreenPrefs.CELLULAR);

		RadioGroup rgNetwork = findViewById(R.id.rgNetwork);
		// Checked before the listener is set, so this call does not reach setView; the first draw
		// happens in onResume.
		rgNetwork.check(_isCellularView ? R.id.rbCellular : R.id.rbWiFi);
		rgNetwork.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				_isCellularView = checkedId == R.id.rbCellular;
				setView();
			}
		});

		// Sent on every create; if the service already runs, Android delivers another start
		// command to it instead of starting a second instance.
		startService(new Intent(this, UsageUpdateService.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause; the immediate setView covers updates missed while
		// paused.
		registerReceiver(_usageUpdatedReceiver, new IntentFilter(UsageUpdateService.USAGE_UPDATED));
		setView();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(_usageUpdatedReceiver);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		} else if (item.getItemId() == R.id.menu_apps_usage) {
			startActivity(new Intent(this, AppsUsageActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setView() {
		Resources res = getResources();
		// Read fresh from the database on each call, because the service may have archived or
		// rolled the counter since the last draw.
		UsageCounter counter = _isCellularView ? _usageCounterService.getDefaultCellularBillingCounter()
				: _usageCounterService.getDefaultWiFiBillingCounter();
		String networkType = _isCellularView ? NetworkDataType.CELLULAR : NetworkDataType.WIFI;

		((TextView) findViewById(R.id.tvPlan)).setText(res.getString(_isCellularView ? R.string.Cellular : R.string.WiFi) + " " + res.getString(R.string.Data));
		long planUsage = _isCellularView ? counter.getCellularBytesTotal(_helper) : counter.getWifiBytesTotal(_helper);
		((TextView) findViewById(R.id.tvPlanUsage)).setText(DataunitUtils.formatData(planUsage, this));

		TextView tvPlanQuota = findViewById(R.id.tvPlanQuota);
		TextView tvPlanPercent = findViewById(R.id.tvPlanPercent);
		ProgressBar pbUsage = findViewById(R.id.pbUsage);
		String color = _usageCounterService.getProgressBarColor(this, counter);
		// Only RED and YELLOW get their own drawables; GREEN, or any other string, gets the green
		// one.
		pbUsage.setProgressDrawable(res.getDrawable(color.equals("RED") ? R.drawable.redprogress
				: color.equals("YELLOW") ? R.drawable.yellowprogress : R.drawable.greenprogress));
		// a quota of 0 is an unlimited plan: empty bar, no percentage
		if (counter.getQuota() == 0) {
			tvPlanQuota.setText(res.getString(R.string.unlimited_plan));
			tvPlanPercent.setText("");
			pbUsage.setProgress(0);
		} else {
			// The int casts drop the fraction, so 79.9 shows as 79% and 79 on the bar, and
			// setProgress caps the bar at its max once usage passes the quota.
			float percentQuotaUsed = _isCellularView ? counter.getPercentCellularQuotaUsed(_helper) : counter.getPercentWiFiQuotaUsed(_helper);
			tvPlanQuota.setText(String.format(res.getString(R.string.OF) + " %s " + res.getString(R.string.USED), DataunitUtils.formatData(counter.getQuotaInBytes(), this)));
			tvPlanPercent.setText(String.format(" %d%s  %s", (int) percentQuotaUsed, "%", res.getString(R.string.USED)));
			pbUsage.setProgress((int) percentQuotaUsed);
		}

		try {
			// Both networks' archives are always read and passed, with networkType telling the
			// chart which view is active.
			setChart(R.id.planHistoryChart, new PlanHistoryChart().execute(this, getArchive(NetworkDataType.CELLULAR), getArchive(NetworkDataType.WIFI), networkType));
			// Only the logs inside the shown counter's period are charted, as getLogs selects
			// them.
			setChart(R.id.dailyChart, new PlanDetailHistoryChart().execute(this, getLogs(counter), networkType));
		} catch (SQLException e) {
			// The header and bar above are already updated; on an SQL failure the charts keep
			// their previous content.
			Log.e(LOG_TAG, "Can't read the usage history", e);
		}
	}

	private void setChart(int containerId, android.view.View chart) {
		ViewGroup container = findViewById(containerId);
		// Clearing first keeps repeated setView calls from stacking charts in the container.
		container.removeAllViews();
		container.addView(chart);
	}

	// the finished periods of the network's counter, oldest first
	private List<ArchivedUsageCounter> getArchive(String network) throws SQLException {
		QueryBuilder<ArchivedUsageCounter, Integer> qb = _helper.getArchivedUsageCounterDao().queryBuilder();
		qb.orderBy(ArchivedUsageCounter.END_DATE_TIME, true).where().eq(ArchivedUsageCounter.NETWORK, network);
		return qb.query();
	}

	// the daily logs of the counter's current period, or all of them when it has no dates
	private List<UsageLog> getLogs(UsageCounter counter) throws SQLException {
		QueryBuilder<UsageLog, Integer> qb = _helper.getUsageLogDao().queryBuilder();
		qb.orderBy(UsageLog.LOG_DATE, true);
		if (counter.getStartDateTime() != null && counter.getEndDateTime() != null)
			qb.where().ge(UsageLog.LOG_DATE, counter.getStartDateTime()).and().lt(UsageLog.LOG_DATE, counter.getEndDateTime());
		return qb.query();
	}
}
