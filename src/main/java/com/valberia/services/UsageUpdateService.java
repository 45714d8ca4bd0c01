/*
 * Runs as an Android background service. onCreate builds the usage and counter services over the
 * ORMLite helper and starts a Timer that calls refreshDataUsage at once and then every few
 * minutes, as set in preferences. Each refresh logs usage and redraws the cellular and then the
 * Wi-Fi widgets. It then sends threshold notifications if they are enabled, may switch cellular or
 * Wi-Fi data off or on against a percentage limit, and broadcasts USAGE_UPDATED. onStart rebuilds
 * the timer and refreshes right away, and updateWidgets passes the network being drawn to
 * setWidgetView through the _isCellularView field.
 */
package com.valberia.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.j256.ormlite.android.apptools.OrmLiteBaseService;
import com.valberia.R;
import com.valberia.activities.DataUsageActivity;
import com.valberia.domainservices.DataUsageService;
import com.valberia.domainservices.NetworkServices;
import com.valberia.domainservices.NotificationService;
import com.valberia.domainservices.UsageCounterService;
import com.valberia.entities.UsageCounter;
import com.valberia.entities.enums.PrefKeys;
import com.valberia.entities.enums.UpdateFreqPrefs;
import com.valberia.orm.sqlite.DatabaseHelper;
import com.valberia.util.DataunitUtils;
import com.valberia.util.DateUtils;
import com.valberia.util.PreferenceUtils;
import com.valberia.widget.DataUsageCellularUsageProvider;
import com.valberia.widget.DataUsageWiFiUsageProvider;

import java.util.Timer;
import java.util.TimerTask;

/*
 *This is a background service that periodically logs current data usage and updates the widgets.
 *Also handles, notification processing. and data network shutdown based on counter's defined-thresholds.
 *
 */
public class UsageUpdateService extends OrmLiteBaseService<DatabaseHelper> {

	// for logging
	private final String LOG_TAG = getClass().getSimpleName();
	/**
	 * The broadcast Intent carries only this action string and no extras.
	 */
	public static final String USAGE_UPDATED = "UsageUpdated";
	private DataUsageService _dataUsageService;
	private DatabaseHelper _helper;
	private UsageCounterService _usageCounterService;
	/**
	 * Tells setWidgetView which network to draw: true during the cellular pass of updateWidgets,
	 * false during the Wi-Fi pass.
	 */
	private boolean _isCellularView;
	/**
	 * The single live Timer; its one background thread runs refresh tasks one after another,
	 * though a run can overlap a refresh started from onStart.
	 */
	private Timer _updateTimer;

	@Override 
	public IBinder onBind(Intent intent) { 
		// Binding yields no interface; the service works through start requests and its own timer.
		return null; 
	} 

	@Override 
	public void onCreate() {
		// super.onCreate must run first, because OrmLiteBaseService only hands out a helper from
		// getHelper after its own onCreate has run.
		super.onCreate(); 

		_helper = getHelper();
		_dataUsageService = new DataUsageService(_helper);
		_usageCounterService = new UsageCounterService(_helper);
		// Called last because the first timer run has zero delay and may start at once on another
		// thread; both services must already exist by then.
		setUpdateInterval();
		

		Log.i(LOG_TAG, "DataUsageSvc onCreate Executed");
	}

	@Override
	public void onDestroy() {
		// the timer must not outlive the service and its released database helper
		_updateTimer.cancel();
		super.onDestroy();
	}

	/*
	 * In case the update interval changes, we refresh the Timer.
	 */
	private void setUpdateInterval() {
		// A task runs on one Timer only, so every call cancels the previous Timer and hands a
		// fresh doRefresh task to a new one, which takes the current period.
		if (_updateTimer != null)
			_updateTimer.cancel();
		// Timer(String) starts a named, non-daemon thread that runs until cancel is called.
		_updateTimer = new Timer("DataUsageUpdates");
		// Falls back to "1M" when no frequency has been saved.
		String updatePref = PreferenceUtils.GetPreference(PrefKeys.UPDATE_FREQ_PREF, UpdateFreqPrefs.M1, getBaseContext());
		// An unrecognised stored string also leaves this one-minute default in place.
		int updateInterval = 1;
		if (updatePref.equals(UpdateFreqPrefs.M1))
			updateInterval = 1;
		else if (updatePref.equals(UpdateFreqPrefs.M5))
			updateInterval = 5;
		else if (updatePref.equals(UpdateFreqPrefs.M15))
			updateInterval = 15;
		else if (updatePref.equals(UpdateFreqPrefs.M30))
			updateInterval = 30;
		else if (updatePref.equals(UpdateFreqPrefs.M60))
			updateInterval = 60;
		Log.i(LOG_TAG, "Update Interval is:" + updateInterval);
		try {
			// The period is in milliseconds: for "15M", 15 * 60 * 1000 = 900000 ms. With
			// fixed-rate scheduling, runs missed after a long delay are caught up.
			_updateTimer.scheduleAtFixedRate(doRefresh(), 0, updateInterval * 60 * 1000);
			Log.i(LOG_TAG, "Update Interval set to:" + updateInterval);
		} catch (IllegalStateException e) {
			
			// scheduleAtFixedRate throws this if the timer or task was already cancelled; the
			// error is logged, and nothing runs until the next setUpdateInterval call.
			Log.e(LOG_TAG, "DataUsageSvc Error: task cancelled", e);
		}
	}

	// runs at the configured update interval
	private TimerTask doRefresh() { return new TimerTask() {

		

		@Override 
		public void run() {
			Log.i(LOG_TAG, "Timer Executed at - " + DateUtils.getToday());

			// Runs on the timer thread, so database work and widget updates happen off the main
			// thread.
			refreshDataUsage();

		}
	}; }

	@Override 
	public void onStart(Intent intent, int startId) { 
		Log.i(LOG_TAG, "seting update interval on start..");
		// Rebuilding the timer on every start request picks up a changed frequency preference.
		setUpdateInterval();
		// This refresh already redraws the widgets; the updateWidgets call after it draws them
		// once more.
		refreshDataUsage();
		updateWidgets();

	}

	// synchronized: the timer thread and onStart both run it, and setWidgetView reads the
	// _isCellularView it sets
	private synchronized void updateWidgets() {
		// getAppWidgetIds returns an empty array when no widget of a provider is placed, so that
		// pass's loop then does nothing.
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		ComponentName cellWidgets = new ComponentName(this, DataUsageCellularUsageProvider.class);
		ComponentName wifiWidgets = new ComponentName(this, DataUsageWiFiUsageProvider.class);

		if (cellWidgets != null) {
			int[] cellWidgetIds = appWidgetManager.getAppWidgetIds(cellWidgets);
			Log.i(LOG_TAG, "cellWidgetIds Length:" + String.valueOf(cellWidgetIds.length));

			// Set before setWidgetView is reached, since setWidgetView chooses the counter and
			// labels from this field.
			_isCellularView = true;
			UsageCounter counter = _usageCounterService.getDefaultCellularBillingCounter();

			// The colour is computed once per pass and shared by every cellular widget.
			String color = _usageCounterService.getProgressBarColor(getBaseContext(), counter);

			for (int widgetId : cellWidgetIds) {
				RemoteViews remoteViews = null;

				// Only the layout changes with the colour; text and progress values are filled in
				// afterwards by setWidgetView.
				if (color.equals("GREEN")) {
					Log.i(LOG_TAG, "Progress bar set to widgetPbUsageGreen");
					remoteViews = new RemoteViews(getPackageName(), R.layout.widget_usagebar);
				} else if (color.equals("YELLOW")) {
					Log.i(LOG_TAG, "Progress bar set to widgetPbUsageYellow");
					remoteViews = new RemoteViews(getPackageName(), R.layout.widget_usagebar_yellow);
				} else if (color.equals("RED")) {
					Log.i(LOG_TAG, "Progress bar set to widgetPbUsageRed");
					remoteViews = new RemoteViews(getPackageName(), R.layout.widget_usagebar_red);
				}

				// setWidgetView fetches the counter again itself, so each widget causes its own
				// counter lookup.
				setWidgetView(this, remoteViews);
				Log.i(LOG_TAG, "Updating Cellular Widget with id:" + String.valueOf(widgetId));
				// Update the widget through widget manager so it updates the
				// live UI
				// Add click handler:
				Intent intent = new Intent(this, DataUsageActivity.class);
				// The intent and request code are identical for every widget, so they all get an
				// equivalent PendingIntent that opens DataUsageActivity.
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
				remoteViews.setOnClickPendingIntent(R.id.widget_usagebar_layout, pendingIntent);

				// Nothing on screen changes until the built views are pushed to this widget id.
				appWidgetManager.updateAppWidget(widgetId, remoteViews);
			}
		}

		if (wifiWidgets != null) {
			int[] wifiWidgetIds = appWidgetManager.getAppWidgetIds(wifiWidgets);
			Log.i(LOG_TAG, "wifiWidgetIds Length:" + String.valueOf(wifiWidgetIds.length));

			// Flipped before the Wi-Fi loop so that setWidgetView reads Wi-Fi figures and labels.
			_isCellularView = false;
			UsageCounter counter = _usageCounterService.getDefaultWiFiBillingCounter();

			String color = _usageCounterService.getProgressBarColor(getBaseContext(), counter);

			for (int widgetId : wifiWidgetIds) {
				RemoteViews remoteViews = null;

				if (color.equals("GREEN")) {
					Log.i(LOG_TAG, "Progress bar set to widgetPbUsageGreen");
					remoteViews = new RemoteViews(getPackageName(), R.layout.widget_usagebar);
				} else if (color.equals("YELLOW")) {
					Log.i(LOG_TAG, "Progress bar set to widgetPbUsageYellow");
					remoteViews = new RemoteViews(getPackageName(), R.layout.widget_usagebar_yellow);
				} else if (color.equals("RED")) {
					Log.i(LOG_TAG, "Progress bar set to widgetPbUsageRed");
					remoteViews = new RemoteViews(getPackageName(), R.layout.widget_usagebar_red);
				}

				setWidgetView(this, remoteViews);
				Log.i(LOG_TAG, "Updating WiFi Widget with id:" + String.valueOf(widgetId));
				// Update the widget through widget manager so it updates the
				// live UI
				// Add click handler:
				Intent intent = new Intent(this, DataUsageActivity.class);
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
				remoteViews.setOnClickPendingIntent(R.id.widget_usagebar_layout, pendingIntent);

				appWidgetManager.updateAppWidget(widgetId, remoteViews);
			}

		}

		Log.i(LOG_TAG, "DataUsageSvc updateWidgets Executed");
	}

	private void setWidgetView(Context context, RemoteViews remoteViews) {

		Resources res = context.getResources();
		UsageCounter counter;

		// The counter is refetched here rather than received from updateWidgets, which used its
		// own copy for the colour.
		if (_isCellularView)
			counter = _usageCounterService.getDefaultCellularBillingCounter();
		else
			counter = _usageCounterService.getDefaultWiFiBillingCounter();

		if (_isCellularView)
			remoteViews.setTextViewText(R.id.tvPlan, res.getString(R.string.Cellular) + " " + res.getString(R.string.Data));
		else
			remoteViews.setTextViewText(R.id.tvPlan, res.getString(R.string.WiFi) + " " + res.getString(R.string.Data));


		Log.i(LOG_TAG, "Quota is : " + counter.getQuota());
		// A quota of zero is treated as unlimited. The bar is set to 0 of 100 and only the total
		// used is shown; tvPlanPercent is not set in this branch.
		if (counter.getQuota() == 0) {
			remoteViews.setTextViewText(R.id.tvPlanQuota, String.format("%s", res.getString(R.string.unlimited_plan)));
			remoteViews.setProgressBar(R.id.widgetPbUsage, 100, 0, false);
			
			long planUsage;
			if (_isCellularView)
				planUsage = counter.getCellularBytesTotal(_helper);
			else
				planUsage = counter.getWifiBytesTotal(_helper);
			
			remoteViews.setTextViewText(R.id.tvPlanUsage, DataunitUtils.formatData(planUsage, context));
		} else {
			// The text is the OF string, the quota in bytes formatted by DataunitUtils.formatData,
			// and then the USED string.
			remoteViews.setTextViewText(R.id.tvPlanQuota,
					String.format(res.getString(R.string.OF) + " %s " + res.getString(R.string.USED), DataunitUtils.formatData(counter.getQuotaInBytes(), context)));
			Log.i(LOG_TAG, "Plan quota is : "
					+ String.format(res.getString(R.string.OF) + " %s " + res.getString(R.string.USED), DataunitUtils.formatData(counter.getQuotaInBytes(), context)));

			long planUsage;
			if (_isCellularView)
				planUsage = counter.getCellularBytesTotal(_helper);
			else
				planUsage = counter.getWifiBytesTotal(_helper);
			remoteViews.setTextViewText(R.id.tvPlanUsage, DataunitUtils.formatData(planUsage, context));
			Log.i(LOG_TAG, "Plan Usage is : " + DataunitUtils.formatData(planUsage, context));

			float percentQuotaUsed;
			if (_isCellularView)
				percentQuotaUsed = counter.getPercentCellularQuotaUsed(_helper);
			else
				percentQuotaUsed = counter.getPercentWiFiQuotaUsed(_helper);

			// The cast truncates, so 87.9 percent used shows as 87 on both the bar and the label.
			remoteViews.setProgressBar(R.id.widgetPbUsage, 100, (int) percentQuotaUsed, false);
			// For 87 this gives " 87%  " followed by the USED string; the percent sign is passed
			// as an argument so format does not treat it as a specifier.
			String pUsed = String.format(" %d%s  %s", (int) percentQuotaUsed, "%", res.getString(R.string.USED));
			remoteViews.setTextViewText(R.id.tvPlanPercent, pUsed);

			Log.i(LOG_TAG, "Plan % Usage is : " + (int) percentQuotaUsed);
		}
	}

	public void refreshDataUsage() {
		// Usage is logged first so that the widgets, notifications and threshold checks below all
		// see the newest figures.
		_dataUsageService.logUsage(getBaseContext());

		updateWidgets();

		// Fetched once and reused by both the notification step and the network-switching step.
		UsageCounter cellularCounter = _usageCounterService.getDefaultCellularBillingCounter();
		UsageCounter wifiCounter = _usageCounterService.getDefaultWiFiBillingCounter();

		//send notifications if any threshold reached
		boolean alertsEnabled = PreferenceUtils.GetPreference(PrefKeys.ENABLE_ALERTS_PREF, false, getBaseContext());
		Log.i(LOG_TAG, "Alert enabled? :" +alertsEnabled);
		if (alertsEnabled) {
			// The cellular counter is passed with true and the Wi-Fi counter with false.
			NotificationService.processNotifications(_helper, getBaseContext(), cellularCounter, true);
			NotificationService.processNotifications(_helper, getBaseContext(), wifiCounter, false);
		}

		boolean disableConnection = PreferenceUtils.GetPreference(PrefKeys.TURNOFF_INTERNET_PREF, false, getBaseContext());
		boolean disableWiFiConnection = PreferenceUtils.GetPreference(PrefKeys.TURNOFF_WIFI_PREF, false, getBaseContext());

		String strCellularThreshold = PreferenceUtils.GetPreference(PrefKeys.CELLULAR_DISABLE_LIMIT, "99", getBaseContext());
		// The limit is a whole-number percentage, 99 when unset; a non-numeric stored value makes
		// parseInt throw.
		int cellularThreshold = Integer.parseInt(strCellularThreshold);
		String strWifiThreshold = PreferenceUtils.GetPreference(PrefKeys.WIFI_DISABLE_LIMIT, "99", getBaseContext());
		int wifiThreshold = Integer.parseInt(strWifiThreshold);

		//enable or disable networks based on processed thresholds
		if (disableConnection) {
			// The test is strictly greater: with a limit of 99, 99.5 percent used turns cellular
			// data off, while exactly 99 does not.
			if (cellularCounter.getPercentCellularQuotaUsed(_helper) > cellularThreshold) {
				boolean turnedOff = NetworkServices.setCellularDataEnabled(getApplicationContext(), false);
				// A notification is sent only when the switch call reports success.
				if (turnedOff) {
					CharSequence title = getResources().getString(R.string.CellularDisabled);
					CharSequence msg = getResources().getString(R.string.CellularDisabledMsg) + " " + cellularThreshold + "%";
					
					NotificationService.sendStatusBarNotification(getBaseContext(), 100, title, title, msg);
				}
			}
		}

		if (disableWiFiConnection) {
			// Same strict test as cellular: Wi-Fi is turned off only when the percent used exceeds
			// the limit.
			if (wifiCounter.getPercentWiFiQuotaUsed(_helper) > wifiThreshold) {
				boolean turnedOff = NetworkServices.setWiFiDataEnabled(getApplicationContext(), false);
				if (turnedOff) {
					CharSequence title = getResources().getString(R.string.WiFiDisabled);
					CharSequence msg = getResources().getString(R.string.WiFiDisabledMsg) + " " + wifiThreshold + "%";
					NotificationService.sendStatusBarNotification(getBaseContext(), 100, title, title, msg);
				}
			}
		}

		// The turn-on checks use <=, the complement of the turn-off test, so with both preferences
		// set only one of the two switches is attempted per network on each refresh.
		boolean enableConnection = PreferenceUtils.GetPreference(PrefKeys.TURNON_INTERNET_PREF, false, getBaseContext());
		if (enableConnection) {
			// The percent used is computed again here instead of reusing the value from the
			// turn-off check.
			if (cellularCounter.getPercentCellularQuotaUsed(_helper) <= cellularThreshold) {
				boolean turnedOn = NetworkServices.setCellularDataEnabled(getApplicationContext(), true);
				if (turnedOn) {
					CharSequence title = getResources().getString(R.string.CellularEnabled);
					CharSequence msg = getResources().getString(R.string.CellularEnabledMsg) + " " + cellularThreshold + "%";
					NotificationService.sendStatusBarNotification(getBaseContext(), 100, title, title, msg);
				}
			}
		}

		boolean enableWiFiConnection = PreferenceUtils.GetPreference(PrefKeys.TURNON_WIFI_PREF, false, getBaseContext());
		if (enableWiFiConnection) {
			if (wifiCounter.getPercentWiFiQuotaUsed(_helper) <= wifiThreshold) {
				boolean turnedOn = NetworkServices.setWiFiDataEnabled(getApplicationContext(), true);
				if (turnedOn) {
					CharSequence title = getResources().getString(R.string.WiFiEnabled);
					CharSequence msg = getResources().getString(R.string.WiFiEnabledMsg) + " " + wifiThreshold + "%";
					NotificationService.sendStatusBarNotification(getBaseContext(), 100, title, title, msg);
				}
			}
		}
		// Sent last so that listeners react after all switching and notifications are done.
		announceUsageUpdated();
		Log.i(LOG_TAG, "DataUsageSvc Updated Usage");
	}

	public void announceUsageUpdated() {
		// Only the action is set on this broadcast; no target package or extras are added.
		Intent intent = new Intent(USAGE_UPDATED);
		sendBroadcast(intent);
	}
}
