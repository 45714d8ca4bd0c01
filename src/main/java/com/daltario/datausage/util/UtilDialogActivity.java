/*
 * A bare activity that hands all of its setup to UtilDialogActivityHelper once the platform's
 * onCreate has run.
 */
package com.daltario.datausage.util;

import android.app.Activity;
import android.os.Bundle;

public class UtilDialogActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UtilDialogActivityHelper.onActivityCreate(this);
	}
}
