/*
 * Drives each secondary screen from the main screen under Robolectric and checks what the main
 * screen or the shared model holds afterwards. Most tests build the main screen through
 * AcquisitionTest.start and take the settings screen it opened off the queue of started
 * activities. They then press a button or call the main screen's handler, and pass actions for the
 * newly started screen to AcquisitionTest.use. The device list is the exception: it is built on
 * its own over a shadow Bluetooth adapter, with no main screen. stop shuts the data provider down
 * after any test that started one.
 */
package oscilloscope.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import oscilloscope.android.CmnLibrary.OscState;
import oscilloscope.android.CmnLibrary.render.TraceRenderer;

/** The screens the main screen starts, each with the intent it builds, and their results. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ScreensTest {

    /**
     * Set only by mainScreen. It stays null in the device list test, which is why stop checks it
     * before shutting down.
     */
    private Oscilloscope main;

    @After
    public void stop() {
        if (main != null)
            main.dataProvider.shutdown();
    }

    private Oscilloscope mainScreen() {
        main = AcquisitionTest.start();
        return main;
    }

    @Test
    public void settingsStartsTheEmulator() {
        mainScreen();
        AcquisitionTest.use(main, SettingsActivity.class, settings -> { // opened at first start
            assertEquals(settings.getString(R.string.app_settings), settings.titleView.getText().toString());
            // Pressing the emulator button both finishes settings and leaves the data provider in
            // mode 2, the same mode MathTest sets for computing.
            settings.findViewById(R.id.settings_start_emulator_button).performClick();
            assertTrue(settings.isFinishing());
        });
        assertEquals(2, main.dataProvider.getMode());
    }

    @Test
    public void signalScreenInvertsAndLocksTheSelectedChannel() {
        mainScreen();
        // Removes the settings screen opened at first start from the started-activity queue, so it
        // is not taken for the screen this test opens.
        Shadows.shadowOf(main).getNextStartedActivity();
        // The signal screen acts on the active channel, so channel 0 is selected first and is then
        // the one checked for inversion.
        main.setActiveChannel(0);
        main.signalButtonClick(null);
        AcquisitionTest.use(main, SignalActivity.class, signal -> {
            signal.findViewById(R.id.invert_sig_ch_box).performClick();
            signal.findViewById(R.id.horiz_lock_button).performClick();
            signal.finish();
        });
        // Inverting shows as a sign of -1 on the channel. The horizontal lock is held in the
        // shared state, not in the channel.
        assertEquals(-1, main.channels[0].sign);
        assertTrue(main.state.isHorizontalLocked);
    }

    @Test
    public void channelMenuSetsCouplingAndMathFormula() {
        mainScreen();
        Shadows.shadowOf(main).getNextStartedActivity();
        main.openChannelMenu(0);
        // Coupling is read back from the shared model by channel index, not from the channel
        // object.
        AcquisitionTest.use(main, SignalMenu.class, menu -> menu.findViewById(R.id.rbSigCouplingDC).performClick());
        assertEquals("DC", OscState.model.getCoupling(0));

        // A math channel's menu shows a formula field instead of the coupling buttons, and the
        // typed formula ends up as the channel's label.
        main.openChannelMenu(3); // a math channel: its formula instead of the coupling
        AcquisitionTest.use(main, SignalMenu.class, menu -> {
            ((EditText) menu.findViewById(R.id.math_formula_tb)).setText("A-B");
            menu.finish();
        });
        assertEquals("A-B", main.channels[3].label);
    }

    @Test
    public void triggerSettingsAreAppliedOnReturn() {
        mainScreen();
        Shadows.shadowOf(main).getNextStartedActivity();
        main.statusCntClick(null); // status shows the trigger state: opens the trigger settings
        AcquisitionTest.use(main, TriggerSettingsActivity.class, trigger -> {
            ((ListPreference) trigger.getPreferenceScreen().findPreference("trigger_mode")).setValue("Normal");
            ((ListPreference) trigger.getPreferenceScreen().findPreference("trigger_type")).setValue("Fall");
            trigger.finish();
        });
        assertTrue(OscState.model.isNormal());
        assertEquals("Fall", OscState.model.getSlope());
    }

    @Test
    public void deviceListReturnsTheTappedDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled with exactly one bonded device, so the paired list must show one
        // row.
        Shadows.shadowOf(adapter).setEnabled(true);
        BluetoothDevice paired = adapter.getRemoteDevice(BluetoothTest.ADDRESS);
        Shadows.shadowOf(paired).setName("BTSCOPE-1");
        Shadows.shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView pairedList = list.findViewById(R.id.paired_devices);
        assertEquals(1, pairedList.getAdapter().getCount());

        // Scanning starts discovery on the shadow adapter. Found devices arrive only through
        // ACTION_FOUND broadcasts, like the one sent below.
        list.findViewById(R.id.button_scan).performClick();
        assertTrue(adapter.isDiscovering());
        BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:44:66");
        Shadows.shadowOf(found).setName("BTSCOPE-2");
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        // The broadcast is queued, so the looper is idled before the new-devices list is read.
        AcquisitionTest.idle(0);
        ListView newList = list.findViewById(R.id.new_devices);
        assertEquals(1, newList.getAdapter().getCount());
        // Tapping the found device finishes the list with RESULT_OK and the address under
        // "device_address", the same extra Start passes to onActivityResult.
        Shadows.shadowOf(newList).performItemClick(0);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(list).getResultCode());
        assertEquals("00:11:22:33:44:66", Shadows.shadowOf(list).getResultIntent().getStringExtra("device_address"));
    }

    @Test
    public void decoderListAddsTheTappedDecoder() {
        mainScreen();
        Shadows.shadowOf(main).getNextStartedActivity();
        // Request code 4, with the decoder button's id in the result code slot, is what makes the
        // main screen open the decoder list here.
        main.onActivityResult(4, R.id.decoder_button, null);
        AcquisitionTest.use(main, DecodersListActivity.class, decoders -> {
            ListView names = decoders.findViewById(R.id.decodersListView);
            // Seven decoders are listed, with UART at position 3. Tapping it must add exactly one
            // renderer labelled UART to the state's annotations.
            assertEquals(7, names.getAdapter().getCount());
            assertEquals("UART", names.getAdapter().getItem(3));
            Shadows.shadowOf(names).performItemClick(3);
        });
        assertEquals(1, main.state.annotations.size());
        TraceRenderer uart = main.state.annotations.get(0);
        assertEquals("UART", uart.getLabel());
    }
}
