package oscilloscope.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void clickReturnsTheButtonIdAsResult() {
        Intent intent = new Intent().putExtra("RemSensConnected", true);
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        SettingsActivity a = c.get();
        Button connect = a.findViewById(R.id.settings_secure_connect_scan_button);
        assertEquals(a.getString(R.string.disconnect_from_device), connect.getText().toString());
        a.findViewById(R.id.settings_start_emulator_button).performClick();
        assertTrue(a.isFinishing());
        assertEquals(R.id.settings_start_emulator_button, org.robolectric.Shadows.shadowOf(a).getResultCode());
    }
}
