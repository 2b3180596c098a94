/*
 * Shows the input coupling setting for one of the oscilloscope's lines and keeps that preference's
 * title showing its current value. The launching intent picks the line through "line_ind_value",
 * which selects both the preference XML screen and the key "AC_DCMode" plus the index, while
 * "line_color_name" sets the title colour (green by default). The change listener is registered in
 * onResume and removed in onPause, so the title only updates while the screen is visible.
 */
package oscilloscope.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class CouplingPreferenceActivity extends PreferenceActivity
											 implements SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences preferences;
	private ListPreference couplingPreference;
	
	private void updateTitle(SharedPreferences preferences, String key) {
		// When nothing is stored under the key, the first entry of triggerACDCValues is shown,
		// giving a title of the form "<trigger_in_title> - <value>".
		String new_value = preferences.getString(key,getResources().getStringArray(R.array.triggerACDCValues)[0]);
		String trigger = getString(R.string.trigger_in_title);
		couplingPreference.setTitle(trigger + " - " + new_value); 
	} 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		int preferencesId = 0;
		Intent intent = getIntent();
		int line_ind = intent.getIntExtra("line_ind_value",0);
		int color = intent.getIntExtra("line_color_name",Color.GREEN);
		// For example, index 1 gives the key "AC_DCMode1", which must name a ListPreference in
		// coupling_settings_1 for the lookup below to find it.
		String key = "AC_DCMode"+Integer.toString(line_ind);
		
		switch(line_ind) {
		case 0:
			preferencesId = R.xml.coupling_settings;
			break;
		case 1:
			preferencesId = R.xml.coupling_settings_1;			
			break;			
		case 2:
			preferencesId = R.xml.coupling_settings_2;						
			break;						
		default:
		}	
		super.onCreate(savedInstanceState);
		// The resource id is chosen before this call because the screen's contents depend on the
		// line index.
		addPreferencesFromResource(preferencesId);
		setTitleColor(color);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		couplingPreference = (ListPreference) getPreferenceScreen().findPreference(key);
		// Sets the title once at creation, since the listener only reports later changes.
		updateTitle(preferences, key);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);		
	}
	
	public void onSharedPreferenceChanged(SharedPreferences sp,String key) {
		updateTitle(sp,key);
	}	
}
