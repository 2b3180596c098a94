/*
 * Displays the settings dialog and labels its connect button as connect or disconnect, using the
 * boolean extra passed by the caller. Clicking any option returns that option's view id as the
 * result code and closes the dialog.
 */
package oscilloscope.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class SettingsActivity extends CustomWindow {

    /** On menu construction */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_dlg);
        titleView.setText(R.string.app_settings);
        iconView.setImageResource(R.drawable.ic_settings);
        
        Intent i = getIntent();
        Button b = (Button)findViewById(R.id.settings_secure_connect_scan_button);

        // The result defaults to cancelled, so leaving without a click reports no choice.
        setResult(Activity.RESULT_CANCELED);
        
        boolean isRemsensConnected = i.getBooleanExtra("RemSensConnected", false);
        b.setText(isRemsensConnected ? R.string.disconnect_from_device : R.string.connect_to_device);
    }
    
    /** Handle button clicks */
    public void onSettingsOptionClick(View v) {
        setResult(v.getId());
        finish();
    }
}
