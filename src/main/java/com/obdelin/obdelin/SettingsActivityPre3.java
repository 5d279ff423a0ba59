package com.obdelin.obdelin;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen below API 11, where there are no fragments: the same R.xml.preferences.
 */
@SuppressWarnings("deprecation")
public class SettingsActivityPre3 extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle aoSavedInstanceState) {
		super.onCreate(aoSavedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
