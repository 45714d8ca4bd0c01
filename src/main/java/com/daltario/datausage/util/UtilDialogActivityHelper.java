/*
 * Called from the host activity's onCreate. Any dismissal, whether by OK, back or a touch outside,
 * finishes the activity, so it never stays open without its dialog.
 */
package com.daltario.datausage.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows the text of UtilDialogActivity's Util.EXTRA_TEXT extra in a dialog, and finishes the
 * activity when the dialog closes.
 */
public class UtilDialogActivityHelper {

	public static void onActivityCreate(final Activity activity) {
		CharSequence text = activity.getIntent().getCharSequenceExtra(Util.EXTRA_TEXT);
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		// The OK button has no listener of its own but still dismisses the dialog, which runs this
		// finish.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				activity.finish();
			}
		});
		dialog.show();
	}
}
