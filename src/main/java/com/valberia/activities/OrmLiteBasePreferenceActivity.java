/*
 * Gives a PreferenceActivity the same helper lifecycle as ORMLite's base activities: the helper is
 * taken in onCreate before the subclass's code runs after super.onCreate, and handed back in
 * onDestroy. Subclasses call getHelper between those two points; it returns null before onCreate
 * and after onDestroy.
 */
package com.valberia.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

/**
 * PreferenceActivity that holds the ORMLite helper for its whole life, as ormlite-android's base
 * activities do: the helper is taken in onCreate, before the subclass uses it, and released in
 * onDestroy.
 */
public abstract class OrmLiteBasePreferenceActivity<H extends OrmLiteSqliteOpenHelper> extends PreferenceActivity {
	private volatile H _helper;

	/**
	 * The helper class is found by OpenHelperManager from the subclass's type argument.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		// The null check takes at most one helper reference per instance, matching the single
		// releaseHelper call in onDestroy.
		if (_helper == null)
			_helper = (H) OpenHelperManager.getHelper(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Released after super.onDestroy so subclass teardown can still use the helper.
		OpenHelperManager.releaseHelper();
		_helper = null;
	}

	public H getHelper() {
		return _helper;
	}
}
