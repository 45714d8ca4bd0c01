/*
 * Lists per-app data usage for the current plan, showing either cellular or WiFi totals depending
 * on which segment of the radio group is checked. The database helper from the OrmLite base
 * activity backs an AppUsageCounterService, which each background task queries off the UI thread.
 * A non-empty result becomes an AppUsageListAdapter; an empty or null one clears the list and
 * shows the no-items text instead. Loads start from setView, which runs from onCreate, again on
 * every onResume, and again whenever the checked segment changes.
 */
package com.valberia.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OrmLiteBaseListActivity;
import com.valberia.R;
import com.valberia.domainservices.AppUsageCounterService;
import com.valberia.entities.AppUsageCounter;
import com.valberia.orm.sqlite.DatabaseHelper;
import com.valberia.views.AppUsageListAdapter;
import com.valberia.views.SegmentedRadioGroup;

import java.util.List;

public class AppsUsageActivity extends OrmLiteBaseListActivity<DatabaseHelper> {
	
	private AppUsageCounterService _appUsageCounterService;
	private DatabaseHelper _helper; 
	private TextView _tvNoItems;
	private final String LOG_TAG = getClass().getSimpleName();
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        _helper = getHelper();
        // The service must exist before setView runs, because the tasks started there read it in
        // the background.
        _appUsageCounterService = new AppUsageCounterService(_helper);
        
        setContentView(R.layout.appusage);
        
        setView();
    }

	/**
	 * Starts a load for whichever segment is checked now, treating anything other than WiFi as
	 * cellular, then attaches the listener that reloads on each later switch.
	 */
	private void setView() {
		
		_tvNoItems = findViewById(R.id.tvNoItems);
        // Stays hidden until a task reports an empty result.
        _tvNoItems.setVisibility(View.GONE);
      
        
    	SegmentedRadioGroup sgGroup = findViewById(R.id.segment_text);
        if(sgGroup.getCheckedRadioButtonId() == R.id.rbWiFi)
		{
			//set WiFi View
        	new SetWiFiViewTask().execute();

		}
        else { //the default is Cellular
			//set Cellular View
        	new SetCellularViewTask().execute();	
			
		}
		
        sgGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
               
            	if(checkedId == R.id.rbCellular)
          		{
            		//Set Cellular View
            		new SetCellularViewTask().execute();
          		}
          	   	else if(checkedId == R.id.rbWiFi)
          		{
          		   //set WiFi View
          	   	  new SetWiFiViewTask().execute();
          		}
            }
            
        });
		
	}


	@Override
	protected void onResume() {
		setView();
		super.onResume();
	}
	
    /**
     * counterList is written in doInBackground and read in onPostExecute, which AsyncTask runs on
     * the UI thread after the background step finishes, so the views are only touched there.
     */
    private class SetCellularViewTask extends AsyncTask<Void, Void, Void> {

		List<AppUsageCounter> counterList = null;
		

		@Override
		protected Void doInBackground(Void... nothing) {
			
			counterList = _appUsageCounterService.getPlanTotalCellularUsageForApp(getApplicationContext());
			
			return null;
		}
			
	     @Override
	     protected void onProgressUpdate(Void... values) {
	     }

	     @Override
	     protected void onPostExecute(Void result) {
	     	
	     	// The list and the empty-text are both set from this result alone.
	     	if(counterList != null && counterList.size() > 0) 
	    	{
	    		_tvNoItems.setVisibility(View.GONE);
	    		setListView(counterList);
	    	}
	    	else
	    	{
	    		setListAdapter(null);
	    		_tvNoItems.setVisibility(View.VISIBLE);
	    	}
	     }
	}

    private class SetWiFiViewTask extends AsyncTask<Void, Void, Void> {

  		List<AppUsageCounter> counterList = null;

  		@Override
  		protected Void doInBackground(Void... nothing) {
  			
  			 counterList = _appUsageCounterService.getPlanTotalWiFiUsageForApp(getApplicationContext());
  			 
  			return null;
  		}
  			
  	     @Override
  	     protected void onProgressUpdate(Void... values) {
  	     }

  	     @Override
  	     protected void onPostExecute(Void result) {
  	     	
  	     	
  	     	
  	     	if(counterList != null && counterList.size() > 0)
  	    	{
  	    		_tvNoItems.setVisibility(View.GONE);
  	    		setListView(counterList);
  	    	}
  	    	else
  	    	{
  	    		setListAdapter(null);
  	    		_tvNoItems.setVisibility(View.VISIBLE);
  	    	}
  	     }
  	}


	/**
	 * Copies the list into an array for the adapter's constructor; a null list leaves the current
	 * adapter in place.
	 */
	private void setListView(List<AppUsageCounter> counterList) {
		
		if(counterList != null)
		{
			AppUsageCounter[] appUsageCounters = new AppUsageCounter[counterList.size()];
			counterList.toArray(appUsageCounters);
			
	        AppUsageListAdapter adapter = new AppUsageListAdapter(this.getBaseContext(), appUsageCounters);
	        setListAdapter(adapter);
		}
	}

}
