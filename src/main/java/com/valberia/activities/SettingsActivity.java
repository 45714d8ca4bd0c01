/*
 * Settings screen that keeps each preference's summary text in step with SharedPreferences and
 * copies the cellular and WiFi plan settings into their default billing counters in the database.
 * onCreate registers the activity as a change listener, builds the UsageCounterService, then calls
 * setPrefSummary with an empty key, which refreshes every summary and runs updateDefaultCounter
 * for both networks. After that each change calls setPrefSummary with the changed key, so only
 * matching summaries are redrawn, and only plan keys of one network reach updateDefaultCounter for
 * that network. A counter that is saved also has its notification keys reset through the service.
 * onDestroy removes the listener again.
 */
package com.valberia.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.util.Log;

import com.valberia.R;
import com.valberia.domainservices.UsageCounterService;
import com.valberia.entities.UsageCounter;
import com.valberia.orm.sqlite.DatabaseHelper;
import com.valberia.preference.QuotaPreference;
import com.valberia.util.DateUtils;
import com.valberia.util.PreferenceUtils;

import java.util.Calendar;
import java.util.Date;

public class SettingsActivity extends OrmLiteBasePreferenceActivity<DatabaseHelper> implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Built in onCreate from the OrmLite helper; updateDefaultCounter reads and saves the default
	 * counters through it.
	 */
	private UsageCounterService _usageCounterService;
	private DatabaseHelper _helper; 
	private final String LOG_TAG = getClass().getSimpleName();
	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.settings);
	        
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        Log.i(LOG_TAG, "Called onCreate setPrefSummary");
        
        _helper = getHelper();
        _usageCounterService = new UsageCounterService(_helper);
        
        // Must follow the service creation: an empty key makes setPrefSummary refresh every
        // summary and call updateDefaultCounter for both networks, which uses
        // _usageCounterService.
        setPrefSummary(getPreferenceManager().getSharedPreferences(), "");
    }
    
    @Override
	protected void onDestroy() {
        // Pairs with the registration in onCreate so that no change callback reaches this activity
        // after it is destroyed.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * Every change arrives here, including the disable-limit corrections that setPrefSummary
	 * commits itself, so only the changed key's summaries and counter are refreshed.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		Log.i(LOG_TAG, "Called onSharedPreferenceChanged");
		setPrefSummary(sp, key);
	}

	
	/*
	 * updates the default WiFi or Cellular counter based on user passed values in the Settings screen.
	 * These values are read, compared to existing values in the default counter. If existing values are different, they are updated.
	 * This function is called from setPrefSummary, so it is invoked whenever any preference changes in the settings page 
	 * */
	private void updateDefaultCounter(boolean isCellularView) {
		
		UsageCounter counter = null;
		
		// The current* locals hold what the counter already has; the others hold what the
		// preferences now say.
		long currentQuota = 0;
		String currentQuotaUnit = "";
		
		boolean unlimited = false;
		boolean updateOccured = false;
	
		
		  float quota = 0; 
		long quotaInBytes = 0 ;
		
		Calendar currentStartDate = null;
		Calendar startDate = null;
		Calendar currentEndDate = null;
		Date endDate = null;
		
		int currentRepeatFreq = 0;  
		int repeatFreq = 0;
		String currentRepeatInterval = null;  
		String repeatInterval = null; 
		
		boolean noExpiry = false;
		
		
		// Picks the stored default counter of the requested network; the rest of the method edits
		// this object and saves it only if updateOccured ends up true.
		if(isCellularView)
		   counter = _usageCounterService.getDefaultCellularBillingCounter();
		else
		   counter = _usageCounterService.getDefaultWiFiBillingCounter();

		// The counter is dereferenced with no null check, so a default counter must already exist
		// for this network.
		currentQuota = counter.getQuotaInBytes();
        currentQuotaUnit = counter.getQuotaUnit().toString();
		
		
		//first check if the plan is defined as unlimited or not.
		if(isCellularView)
		  unlimited = PreferenceUtils.GetPreference("cellular_unlimited", true, this.getBaseContext());
		else
		  unlimited = PreferenceUtils.GetPreference("wifi_unlimited", true, this.getBaseContext());

		
		// Both unlimited and, below, noExpiry default to true when no value is stored, and each of
		// those branches sets updateOccured, so with untouched settings every call saves the
		// counter and resets its notification keys.
		if(!unlimited)
		{
			//1) get and set the new quota and quota units from the preferences, compare with current values in counter
			//if they are updated, then set the updateOccured flag to true
			if(isCellularView)
				quota = PreferenceUtils.GetFloatPreference("cellular_quota", 0, this.getBaseContext());
			else
				quota = PreferenceUtils.GetFloatPreference("wifi_quota", 0, this.getBaseContext());
			

			String quotaUnit;
			if(isCellularView)
			 quotaUnit = PreferenceUtils.GetPreference("cellular_unit", "MB", this.getBaseContext());
			else
			 quotaUnit = PreferenceUtils.GetPreference("wifi_unit", "MB", this.getBaseContext());

			
                
        	//get the quota value after conversion to bytes
	        if(isCellularView)
	        	 quotaInBytes =  PreferenceUtils.GetCellularQuotaInBytes(this.getBaseContext());
	        else
	        	 quotaInBytes =  PreferenceUtils.GetWiFiQuotaInBytes(this.getBaseContext());

	        // The stored byte total is compared with the one PreferenceUtils derives, and the unit
	        // is compared ignoring case; a difference in either rewrites quota, unit and byte
	        // total together.
	        if(currentQuota != quotaInBytes || !currentQuotaUnit.equalsIgnoreCase(quotaUnit))
	        {
		            counter.setQuota(quota);
		            
		        	// Only MB and GB are copied onto the counter; any other unit text leaves the
		        	// counter's unit unchanged while quota and bytes still update.
		        	if(quotaUnit.equalsIgnoreCase("MB"))
		            	counter.setQuotaUnit("MB");
		            else if(quotaUnit.equalsIgnoreCase("GB"))
		            	counter.setQuotaUnit("GB");
		            
		        	counter.setQuotaInBytes(quotaInBytes);
		        	
		        	updateOccured = true;
	        }
		}
		else
		{
			// An unlimited plan zeroes the quota and byte total but leaves the unit as it was.
			counter.setQuotaInBytes(0);
			counter.setQuota(0);
			updateOccured = true;
		}
        
		//2) get and set new StartDate, EndDate and repeat freq and interval values from the prefernces, compare with existing values in counter
		//if they are updated, then set the updateOccured flag to true
        if(counter.getStartDateTime() != null)
        	currentStartDate = DateUtils.getCalendarFromDate(counter.getStartDateTime());
        // As with the start date, a missing end date leaves its Calendar null, and either null
        // forces the period to be rebuilt below.
        if(counter.getEndDateTime() != null)
        	currentEndDate = DateUtils.getCalendarFromDate(counter.getEndDateTime());
        
        if(isCellularView)
        	noExpiry = PreferenceUtils.GetPreference("cellular_noExpiry", true, this.getBaseContext());
        else
        	noExpiry = PreferenceUtils.GetPreference("wifi_noExpiry", true, this.getBaseContext());
                
        if(!noExpiry)
        {
	      //get startDate and repeatFrequency and repeat interval for the new counter from the shared preferences
            if(isCellularView)
            {
            	// With no stored start date, today from DateUtils is used, so a counter without
            	// dates gets a period starting today.
            	startDate = DateUtils.getCalendarFromDate(PreferenceUtils.GetPreference("cellular_startdate", DateUtils.getToday(), this.getBaseContext()));
            }
            else
            {
	     		startDate = DateUtils.getCalendarFromDate(PreferenceUtils.GetPreference("wifi_startdate", DateUtils.getToday(), this.getBaseContext()));
            }
            
			currentRepeatFreq = counter.getRepeatFrequency();
        	currentRepeatInterval = counter.getRepeatInterval();
			
            if(isCellularView)
            {
            	// Missing repeat settings fall back to 1 and "month(s)"; the summary text in
            	// setPrefSummary uses its own fallbacks instead.
            	repeatFreq = PreferenceUtils.GetIntPreference("cellular_repeatFrequency", 1, this.getBaseContext());
            	repeatInterval = PreferenceUtils.GetPreference("cellular_repeatInterval", "month(s)", this.getBaseContext());
            }
            else
            {
            	repeatFreq = PreferenceUtils.GetIntPreference("wifi_repeatFrequency", 1, this.getBaseContext());
            	repeatInterval = PreferenceUtils.GetPreference("wifi_repeatInterval", "month(s)", this.getBaseContext());
            }
			
			Log.i(LOG_TAG, "current repeatFreq" + currentRepeatFreq);
			Log.i(LOG_TAG, "current repeatInterval" + currentRepeatInterval);
			Log.i(LOG_TAG, "new repeatFreq" + repeatFreq);
			Log.i(LOG_TAG, "new repeatInterval" + repeatInterval);
				
			// The period is kept only when both dates exist and frequency, interval and start date
			// all match; the end date is not compared but recomputed whenever any of these differ.
			// Calendar.equals also compares calendar settings such as time zone, not just the
			// instant.
			if(currentStartDate != null && 
	        	currentEndDate != null &&
	        	currentRepeatFreq == repeatFreq &&
	        	currentRepeatInterval.equals(repeatInterval) &&
	        	currentStartDate.equals(startDate))
			{
				//do nothing
			}
			else
			{
				counter.setStartDateTime(startDate.getTime());
			    counter.setRepeatFrequency(repeatFreq);
				counter.setRepeatInterval(repeatInterval);
			
				//find endDate based on startDate and repeatFreq and repeatInterval
				endDate = _usageCounterService.getNewEndDate(repeatFreq, repeatInterval, startDate.getTime());
				// The end date is derived by the service from the new frequency, interval and
				// start, so it matches the settings just copied.
				counter.setEndDateTime(endDate);
			
				Log.i(LOG_TAG, "endDate" + endDate);
					
				updateOccured = true;
			}
            
        }else
        {
        	Log.i(LOG_TAG, "plan doesnt expire");
        	//no expiry is set to true, so clear the start and end dates of the default counter
			
			counter.setStartDateTime(null);
			counter.setEndDateTime(null);
        	updateOccured = true;
        }
        
        //save default counter, this is the one that will be aggregated for all apps.
        if(updateOccured)
        {
        	Log.i(LOG_TAG, "updating counter..based on settings..iscellularView:?" + isCellularView);
        	
        	// The notification keys are reset only after the save, and only for the network whose
        	// counter changed.
        	_usageCounterService.updateCounter(counter);
        	if(isCellularView)
        	{
        		Log.i(LOG_TAG, "setting cellularisdirty true");
        		_usageCounterService.resetCellularNotificationKeys(getApplicationContext());
        	
        	}
        	else
        	{
        		Log.i(LOG_TAG, "setting wifiisdirty true");
        		_usageCounterService.resetWiFiNotificationKeys(getApplicationContext());
        	
        	}
       	   
        }
		
		
	}

	/**
	 * An empty key means refresh everything; otherwise each block runs only when its key, or for
	 * the plan blocks any key of that network, matches. The key is compared with equals, so it
	 * must not be null.
	 */
	private void setPrefSummary(SharedPreferences sp, String key) {
        
		boolean showAllPrefs = false;
		if(key.equals(""))
		  showAllPrefs = true;

		//disable limit at
    	if(showAllPrefs || key.equals("cellular_disable_limit"))
    	{
        	EditTextPreference cellularDisableLimitPref = (EditTextPreference) findPreference("cellular_disable_limit");
        	
        	String cellularDisableLimit = sp.getString("cellular_disable_limit", "99");
        	
        	// A cleared or non-integer value is put back to the default 99. Only the upper bound
        	// is enforced: values above 100 are clamped and written back. That commit fires
        	// onSharedPreferenceChanged for the same key again; the second pass reads 100 and
        	// writes nothing.
        	int cellDisableLimitInt;
        	try {
        		cellDisableLimitInt = Integer.parseInt(cellularDisableLimit);
        	} catch (NumberFormatException e) {
        		cellDisableLimitInt = 99;
        		cellularDisableLimit = "99";
        		sp.edit().putString("cellular_disable_limit", "99").commit();
        	}
            if(cellDisableLimitInt > 100)
    	    {
    		     cellularDisableLimit = "100";
    		     
    		     SharedPreferences.Editor editor = sp.edit();
    		     editor.putString("cellular_disable_limit", "100");
    		     editor.commit();
    	    }
        	// The summary shows the corrected text, so a stored 250 is displayed as 100%.
        	cellularDisableLimitPref.setSummary("disable Cellular at " + cellularDisableLimit + "% of plan quota used");
    	}
    	if(showAllPrefs || key.equals("wifi_disable_limit"))
    	{
        	EditTextPreference wifiDisableLimitPref = (EditTextPreference) findPreference("wifi_disable_limit");
        	
         	String wifiDisableLimit = sp.getString("wifi_disable_limit", "99");
        	
       	  // Same rule as the cellular limit above: a cleared or non-integer value becomes 99, and
       	  // values above 100 are clamped to 100.
       	  int wifiDisableLimitInt;
       	  try {
       		wifiDisableLimitInt = Integer.parseInt(wifiDisableLimit);
       	  } catch (NumberFormatException e) {
       		wifiDisableLimitInt = 99;
       		wifiDisableLimit = "99";
       		sp.edit().putString("wifi_disable_limit", "99").commit();
       	  }
          if(wifiDisableLimitInt > 100)
    	  {
        	wifiDisableLimit = "100";
    		     
    		SharedPreferences.Editor editor = sp.edit();
       		editor.putString("wifi_disable_limit", "100");
       		editor.commit();
    	  }
        	wifiDisableLimitPref.setSummary("disable WiFi at " + wifiDisableLimit + "% of plan quota used");

    	}
    	
    	// Read once and shared by the three alert summaries below.
    	String alertTypeText = getResources().getString(R.string.Used);
    	
    	if(showAllPrefs || key.equals("alert1_pref") )
    	{
        	EditTextPreference alert1Pref = (EditTextPreference) findPreference("alert1_pref");
            // Alert values are shown as stored, with no range check; unset values show 50, 75 and
            // 90.
            String alert1Limit = sp.getString("alert1_pref", "50");
        		alert1Pref.setSummary("first alert on " + alert1Limit + "% of " + alertTypeText);
    	}
    	if(showAllPrefs || key.equals("alert2_pref"))
    	{
        	EditTextPreference alert2Pref = (EditTextPreference) findPreference("alert2_pref");
            String alert2Limit = sp.getString("alert2_pref", "75");
        		alert2Pref.setSummary("second alert on " + alert2Limit + "% of " + alertTypeText);
    	}
    	if(showAllPrefs || key.equals("alert3_pref"))
    	{
        	EditTextPreference alert3Pref = (EditTextPreference) findPreference("alert3_pref");
            String alert3Limit = sp.getString("alert3_pref", "90");
            alert3Pref.setSummary("third alert on " + alert3Limit + "% of " + alertTypeText);
    	}
    	
    	// data unit used for display
    	if(showAllPrefs || key.equals("dataunit_display_pref"))
    	{
    		//get the stored value for the prefered unit
    		//get its text from the resources and show it as summary
        	String[] displayUnitPrefValues = getResources().getStringArray(R.array.entries_dataunit_display_pref_values);
        	// Each list preference stores a value string; its summary is the matching display text
        	// looked up by GetPrefTextFromStringValue from the values array and the parallel texts
        	// array. When nothing is stored, the first entry of the values array is used.
        	String displayUnitPrefValue = sp.getString("dataunit_display_pref", displayUnitPrefValues[0]);
        	
        	String[] displayUnitPrefTexts = getResources().getStringArray(R.array.entries_dataunit_display_pref);
        	String displayUnitPrefText = PreferenceUtils.GetPrefTextFromStringValue(displayUnitPrefValue, displayUnitPrefValues, displayUnitPrefTexts);
        	
        	// Each preference is looked up by key and cast, so the key must name a ListPreference
        	// in R.layout.settings.
        	ListPreference displayUnitPref = (ListPreference)findPreference("dataunit_display_pref");
    		displayUnitPref.setSummary(displayUnitPrefText);
    		

    	}
    	
    	if(showAllPrefs || key.equals("launch_screen_pref"))
    	{
    		//get the stored value for the launch screen
    		//get its text from the resources and show it as summary
        	String[] launchScreenPrefValues = getResources().getStringArray(R.array.entries_launch_screen_pref_values);
        	String launchScreenPrefValue = sp.getString("launch_screen_pref",launchScreenPrefValues[0]);
        	
        	String[] launchScreenPrefTexts = getResources().getStringArray(R.array.entries_launch_screen_pref);
        	String launchScreenPrefText = PreferenceUtils.GetPrefTextFromStringValue(launchScreenPrefValue, launchScreenPrefValues, launchScreenPrefTexts);
        	
        	ListPreference launchScreenPref = (ListPreference)findPreference("launch_screen_pref");
    		launchScreenPref.setSummary(launchScreenPrefText);

    	}
    	
    	if(showAllPrefs || key.equals("week_starts_on"))
    	{
    		//get the stored value for the first day of the week
    		//get its text from the resources and show it as summary
        	String[] weekStartsOnValues = getResources().getStringArray(R.array.entries_week_starts_on_values);
        	String weekStartsOnValue = sp.getString("week_starts_on",weekStartsOnValues[0]);
        	
        	String[] weekStartsOnTexts = getResources().getStringArray(R.array.entries_week_starts_on);
        	
        	String weekStartsOnText = PreferenceUtils.GetPrefTextFromStringValue(weekStartsOnValue, weekStartsOnValues, weekStartsOnTexts);
        	
        	ListPreference weekStartsOn = (ListPreference)findPreference("week_starts_on");
        	weekStartsOn.setSummary(weekStartsOnText);
        	Log.i(LOG_TAG, "weekStartsOnText is: " + weekStartsOnText);
    	}

    	//set text value for progress bar
    	if(showAllPrefs || key.equals("yellow_pref"))
    	{
        	String[] progressBarYellowPrefValues = getResources().getStringArray(R.array.entries_progressbar_yellow_pref_values);
        	String progressBarYellowPrefValue = sp.getString("yellow_pref",progressBarYellowPrefValues[0]);
        	
        	String[] progressBarYellowPrefTexts = getResources().getStringArray(R.array.entries_progressbar_yellow_pref);
        	String progressBarYellowPrefText = PreferenceUtils.GetPrefTextFromStringValue(progressBarYellowPrefValue, progressBarYellowPrefValues, progressBarYellowPrefTexts);
        	
        	ListPreference progressBarYellowPref = (ListPreference)findPreference("yellow_pref");
    	    progressBarYellowPref.setSummary(progressBarYellowPrefText);
    	    
    	}
    	if(showAllPrefs || key.equals("red_pref"))
    	{
        	String[] progressBarRedPrefValues = getResources().getStringArray(R.array.entries_progressbar_red_pref_values);
        	String progressBarRedPrefValue = sp.getString("red_pref",progressBarRedPrefValues[0]);
        	
        	String[] progressBarRedPrefTexts = getResources().getStringArray(R.array.entries_progressbar_red_pref);
        	String progressBarRedPrefText = PreferenceUtils.GetPrefTextFromStringValue(progressBarRedPrefValue, progressBarRedPrefValues, progressBarRedPrefTexts);			
        	
        	ListPreference progressBarRedPref = (ListPreference)findPreference("red_pref");
			progressBarRedPref.setSummary( progressBarRedPrefText);
			
			Log.i(LOG_TAG, "progressBarRedPrefText: " + progressBarRedPrefText);

    	}
    	if(showAllPrefs || key.equals("update_freq_pref"))
    	{
    		String[] updateFreq_values = getResources().getStringArray(R.array.entries_update_freq_pref_values);
    		String updateFreqPrefValue = sp.getString("update_freq_pref",updateFreq_values[0]);
    		
        	String[] updateFreq_texts = getResources().getStringArray(R.array.entries_update_freq_pref);
        	String updateFrequPrefText = PreferenceUtils.GetPrefTextFromStringValue(updateFreqPrefValue,updateFreq_values,  updateFreq_texts);
        	
        	ListPreference updateFreqListPref = (ListPreference)findPreference("update_freq_pref");
    		updateFreqListPref.setSummary(updateFrequPrefText);
    		    	    
    	}

    	// These fallbacks only feed the summaries: the first data unit and the third repeat
    	// interval in the resource arrays. updateDefaultCounter uses its own "MB" and "month(s)"
    	// defaults when reading the same keys.
    	String unitDefaultValue = getResources().getStringArray(R.array.entries_dataunits)[0]; 
    	String repeatIntervalDefaultValue = getResources().getStringArray(R.array.entries_repeatIntervals)[2];
		// Any change to a cellular plan key, or a full refresh, rebuilds the quota summary and
		// then pushes the settings into the default cellular counter.
		if(showAllPrefs || 
				key.equals("cellular_quota_pref") || 
				key.equals("cellular_quota") || 
				key.equals("cellular_unit") || 
				key.equals("cellular_unlimited") || 
				key.equals("cellular_repeatFrequency")||
				key.equals("cellular_repeatInterval")||
				key.equals("cellular_noExpiry") ||
				key.equals("cellular_startdate"))
		{
				//set text for quota pref
	    	    QuotaPreference cellularQuotaPref = (QuotaPreference)findPreference("cellular_quota_pref");
	    	    
	    	    String cellularQuotaSummary = getResources().getString(R.string.unlimited_plan);
	    	    
	    	    // Example: not unlimited, quota 5 stored as a float, unit GB, noExpiry false,
	    	    // frequency 1 and interval month(s) give "5.0 GB" followed by the Per text, "1"
	    	    // and "month(s)", since String.valueOf prints a float with a decimal part.
	    	    if(sp.getBoolean("cellular_unlimited",true))
	    		{
	    	    	cellularQuotaSummary = getResources().getString(R.string.unlimited_plan);
	    		}
	    	    else
	    	    {
	    	    	cellularQuotaSummary = String.valueOf(sp.getFloat("cellular_quota",0));
	    	    	
	    	    	cellularQuotaSummary += " " + sp.getString("cellular_unit",unitDefaultValue);
	    	    }
	    	    
	    	    if(sp.getBoolean("cellular_noExpiry",true))
	    	    {
	    	    	cellularQuotaSummary += " " + getResources().getString(R.string.no_expiry);
	    	    }
	    	    else
	    	    {
	    	    	cellularQuotaSummary += " " + getResources().getString(R.string.Per);
	    	    	// The summary falls back to 0 here, while updateDefaultCounter reads the same
	    	    	// key with a fallback of 1.
	    	    	cellularQuotaSummary += " " + String.valueOf(sp.getInt("cellular_repeatFrequency",0));
	    	    	cellularQuotaSummary += " " + sp.getString("cellular_repeatInterval", repeatIntervalDefaultValue);
	    	    }
	    	    
	    	    cellularQuotaPref.setSummary(cellularQuotaSummary);
		    	
		  		// Called for every matching key, so even a change that only affects display
		  		// reaches the counter, which is saved when something differs or when the plan is
		  		// unlimited or has no expiry.
		  		updateDefaultCounter(true);
		  	    
		}
		// Mirrors the cellular block with the wifi_ keys and the default WiFi counter.
		if(showAllPrefs ||
				key.equals("wifi_quota_pref") || 
				key.equals("wifi_quota") || 
				key.equals("wifi_unit") || 
				key.equals("wifi_unlimited") || 
				key.equals("wifi_repeatFrequency")||
				key.equals("wifi_repeatInterval")||
				key.equals("wifi_noExpiry") ||
				key.equals("wifi_startdate")
				)
		{
				    
				//set text for quota pref
	    	    QuotaPreference wifiQuotaPref = (QuotaPreference)findPreference("wifi_quota_pref");
	    	    
	    	    String wifiQuotaSummary = getResources().getString(R.string.unlimited_plan);
	    	    
	    	    if(sp.getBoolean("wifi_unlimited",true))
	    		{
	    	    	wifiQuotaSummary = getResources().getString(R.string.unlimited_plan);
	    		}
	    	    else
	    	    {
	    	    	wifiQuotaSummary = String.valueOf(sp.getFloat("wifi_quota",0));
	    	    	
	    	    	wifiQuotaSummary += " " + sp.getString("wifi_unit", unitDefaultValue);
	    	    }
	    	    
	    	    if(sp.getBoolean("wifi_noExpiry",true))
	    	    {
	    	    	wifiQuotaSummary += " " + getResources().getString(R.string.no_expiry);
	    	    }
	    	    else
	    	    {
	    	    	wifiQuotaSummary += " " + getResources().getString(R.string.Per);
	    	    	wifiQuotaSummary += " " + String.valueOf(sp.getInt("wifi_repeatFrequency",0));
	    	    	wifiQuotaSummary += " " + sp.getString("wifi_repeatInterval", repeatIntervalDefaultValue);
	    	    }
	    	    
	    	    wifiQuotaPref.setSummary(wifiQuotaSummary);

	    		// On a full refresh this runs after the cellular update, so both default counters
	    		// are checked once when the screen starts.
	    		updateDefaultCounter(false);
		   
		}
		
		
	}


}
