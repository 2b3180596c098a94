/*
 * Displays trigger preferences loaded from one of three XML resources, chosen by the caller's data
 * source extra, and keeps each list preference's title showing its current value. onCreate fills
 * the three titles once. While the activity is resumed, it listens for shared preference changes
 * and refreshes the title of the key that changed.
 */
package oscilloscope.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The trigger settings
 */
public class TriggerSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/** Supply data exchange */
	private Intent intent = null;
	/** Preference objects */
	private ListPreference triggerTypePref, triggerModePref, triggerSourcePref;
	/** Preferences keeper */
	private SharedPreferences prefs;
	
	/**
	 * Update the labels according to the selected values
	 * @param sharedPreferences
	 * @param key
	 */
	private void updateTitle(SharedPreferences sharedPreferences, String key) {
		// Keys other than these three match no check and change nothing.
		if(key.equals("trigger_type")){
			// If the key is not stored yet, the title shows the list's second entry value as the
			// default; the source title uses the first entry instead.
			String val = sharedPreferences.getString(key, triggerTypePref.getEntryValues()[1].toString());
			triggerTypePref.setTitle(getString(R.string.trigger_type_title) + " - " + val);
		}
		
		if(key.equals("trigger_mode")){
			String val = sharedPreferences.getString(key, triggerModePref.getEntryValues()[1].toString());
			triggerModePref.setTitle(getString(R.string.trigger_mode_title) + " - " + val);
		}
		
		if(key.equals("trigger_source")){
			String val = sharedPreferences.getString(key, triggerSourcePref.getEntryValues()[0].toString());
	        triggerSourcePref.setTitle(getString(R.string.trigger_source_title) + " - " + val);
		}
	}
	
	
    /** Hook method */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = getIntent();
		// ACCEL_DS and MIC_DS select their own preference layouts, and any other value uses the
		// general trigger settings. The caller must supply this extra, because equals is called on
		// it.
		addPreferencesFromResource( intent.getStringExtra("trigger_act_data_source").equals("ACCEL_DS") ? R.xml.accel_trigger_settings 
									: intent.getStringExtra("trigger_act_data_source").equals("MIC_DS") ? R.xml.mic_trigger_settings
									: R.xml.trigger_settings );
	    setTitleColor(Color.GREEN);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		triggerTypePref = (ListPreference) getPreferenceScreen().findPreference("trigger_type");
		triggerModePref = (ListPreference) getPreferenceScreen().findPreference("trigger_mode");
		triggerSourcePref = (ListPreference) getPreferenceScreen().findPreference("trigger_source");
		updateTitle(prefs, "trigger_type");
		updateTitle(prefs, "trigger_mode");
		updateTitle(prefs, "trigger_source");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Registration in onResume and removal here keep the titles updating only while the
		// activity is in the foreground; the two calls must stay paired.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	/** Hook method */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		updateTitle(sharedPreferences, key);
	}

}
