/*
 * Passes the application instance to AvenueAnalytics.init once, when the app process is created.
 */
package com.valberia;

import android.app.Application;

import com.daltario.datausage.AvenueAnalytics;

public class DataUsageApplication extends Application {

	 @Override
	  public void onCreate() {
	    super.onCreate();
	    AvenueAnalytics.init(this);
	  }
}
