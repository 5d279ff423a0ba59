package com.obdelin.obdelin;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The settings screen from API 11 on: R.xml.preferences in a fragment. TUSMainActivity applies
 * the settings when it gets its result back.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle aoSavedInstanceState) {
		super.onCreate(aoSavedInstanceState);
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}

	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle aoSavedInstanceState) {
			super.onCreate(aoSavedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
		}
	}
}
