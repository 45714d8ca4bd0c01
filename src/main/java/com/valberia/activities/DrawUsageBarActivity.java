/*
 * Shows a DrawUsageBarView, built in code on a white background, as the activity's entire content.
 */
package com.valberia.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;

import com.valberia.views.DrawUsageBarView;

public class DrawUsageBarActivity extends Activity {

	DrawUsageBarView _drawUsageBarView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this._drawUsageBarView = new DrawUsageBarView(this);
		
		
        _drawUsageBarView.setBackgroundColor(Color.WHITE);        
 
		setContentView(_drawUsageBarView);		
		}
	

	
}
