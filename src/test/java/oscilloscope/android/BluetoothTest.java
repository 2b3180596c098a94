/*
 * Drives the main screen against a simulated Bluetooth scope wired to Robolectric's shadow RFCOMM
 * socket, through connect, frames, stop and run, X-Y mode, firmware upload, a refused enable
 * request, Bluetooth switched off and a failed connect. Before each test, pair() enables the
 * shadow adapter, bonds one named device at ADDRESS and starts a SimulatedScope on the socket's
 * shadow streams. After each test, unplug() shuts down the screen's data provider and the device
 * so that no worker outlives the test. The private helpers build on one another: askToConnect
 * opens the settings and answers the enable request, connect also taps the first paired device,
 * and connected then waits for readiness and a frame.
 */
package oscilloscope.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import btscope.SimulatedScope;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import oscilloscope.android.CmnLibrary.MeasureResult;

/** Source 0: the Bluetooth scope, here the simulated device on Robolectric's socket. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class BluetoothTest {
    /**
     * Both pairDevice and socket() look the device up by this one address, so the device that is
     * bonded and the socket the scope listens on belong to the same remote device.
     */
    static final String ADDRESS = "00:11:22:33:44:55";

    private SimulatedScope device;
    private BluetoothSocket socket;
    private Oscilloscope screen;

    /** Bluetooth on, the simulated scope paired and listening on Robolectric's socket. */
    static SimulatedScope pairDevice() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        BluetoothDevice scope = adapter.getRemoteDevice(ADDRESS);
        Shadows.shadowOf(scope).setName("BTSCOPE-1");
        Shadows.shadowOf(adapter).setBondedDevices(Collections.singleton(scope));
        // The scope is handed the socket shadow's output sink and input feeder, so it receives
        // what the app writes to the socket and supplies what the app reads back.
        ShadowBluetoothSocket shadow = Shadows.shadowOf(socket());
        SimulatedScope device = new SimulatedScope(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
        // Started here, before any screen exists, so the scope is already running when the app
        // opens its first connection.
        device.start();
        return device;
    }

    /** The socket Robolectric hands out for the device. */
    static BluetoothSocket socket() throws IOException {
        // noDeviceAtTheAddressEndsInItsMessage closes the socket returned here and then expects
        // the app's own connect to fail, so it counts on Robolectric handing the app this same
        // socket for the address and UUID.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    @Before
    public void pair() throws IOException {
        device = pairDevice();
        socket = socket();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
    }

    @After
    public void unplug() {
        // screen is only set once askToConnect has started the screen, so the guard covers a test
        // that fails before that point.
        if (screen != null)
            screen.dataProvider.shutdown();
        // The device is always started in pair(), so it is shut down unconditionally.
        device.shutdown();
    }

    /** Settings, then one of its buttons; returns the text of its first button. */
    private String settings(int button) {
        // Index 1 makes AcquisitionTest.press open the settings screen and click the given button
        // there; the label is then read from the activity that press returns. The first test uses
        // it to see what the connect button offered while connected.
        return AcquisitionTest.press(screen, 1, SettingsActivity.class, button)
                .<Button>findViewById(R.id.settings_secure_connect_scan_button).getText().toString();
    }

    /** First start (it opens the settings): "Connect to device", with Bluetooth off and its request answered. */
    private void askToConnect(int answer) {
        // With Bluetooth off, the connect button has to ask the system to enable it, and the next
        // lines capture that request as the started ACTION_REQUEST_ENABLE intent.
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        screen = AcquisitionTest.start();
        AcquisitionTest.use(screen, SettingsActivity.class, s -> s.findViewById(R.id.settings_secure_connect_scan_button).performClick());
        Intent enable = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // The adapter state is set before the result is delivered, so on RESULT_OK the screen
        // already finds Bluetooth on; on any other answer it stays off.
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(answer == Activity.RESULT_OK);
        Shadows.shadowOf(screen).receiveResult(enable, answer, null);
    }

    /** Connects as the user does: settings, Bluetooth switched on, the scope tapped in the device list. */
    private void connect() {
        askToConnect(Activity.RESULT_OK);
        // Item 0 is the only bonded device, the one pairDevice set up, so tapping it starts the
        // connection to ADDRESS.
        AcquisitionTest.use(screen, DeviceListActivity.class, list -> Shadows.shadowOf((ListView) list.findViewById(R.id.paired_devices)).performItemClick(0));
    }

    /** The main screen connected to the device and showing its frames. */
    private void connected() throws InterruptedException {
        connect();
        // Callers need a frame on channel 0 as well as a ready provider, so every test built on
        // connected() starts with data already flowing.
        AcquisitionTest.await("connected", () -> screen.dataProvider.isDeviceReady());
        AcquisitionTest.nextFrame(screen, 0);
    }

    private String status() {
        return ((EditText) screen.findViewById(R.id.statusText)).getText().toString();
    }

    @Test
    public void connectFromTheDeviceListReadsCalibrationBatteryAndFrames() throws Exception {
        connect();
        // The status text is checked alongside readiness, because the title can change after the
        // provider reports ready.
        AcquisitionTest.await("connected", () -> screen.dataProvider.isDeviceReady() && status().equals(screen.getString(R.string.title_connected)));
        AcquisitionTest.await("toast", () -> ShadowToast.showedToast(screen.getString(R.string.bt_connected_to, "BTSCOPE-1")));
        assertEquals(0, screen.dataProvider.getMode());
        // The calibration is cached in the default preferences under oscDeviceData_ plus the
        // address; the reconnect near the end of this test relies on that entry.
        AcquisitionTest.await("calibration cached", () -> !PreferenceManager.getDefaultSharedPreferences(screen)
                .getString("oscDeviceData_" + ADDRESS, "").isEmpty());
        assertEquals(1, screen.dataProvider.getDeviceType()); // the device type read
        assertEquals(4, device.calibrationReads); // for type 1: four blocks
        AcquisitionTest.await("battery", () -> screen.state.battery.getPercent() > 0);
        // The simulated battery must read near 79 %, within 2 points either way.
        assertEquals(79, screen.state.battery.getPercent(), 2);
        screen.findViewById(R.id.currBattState).performClick();
        // The expected toast is built the same way here: minutes = level × 240 / 100, so 79 %
        // gives 18960 / 100 = 189 minutes, shown as 3 h and 9 min.
        int level = screen.state.battery.getPercent(), minutes = level * 240 / 100; // 4 h when full
        assertEquals(screen.getString(R.string.batt_level_format, level, minutes / 60, minutes % 60),
                ShadowToast.getTextOfLatestToast());

        AcquisitionTest.place(screen, 0, screen.state.displayHeight / 2);
        MeasureResult m = screen.state.measure.buildMeasurements(AcquisitionTest.nextFrame(screen, 0), null, false);
        // labels[0] is compared with the simulated sine's frequency, within 4 Hz.
        assertEquals(SimulatedScope.SINE_HZ, AcquisitionTest.value(m.labels[0].value), 4);
        // Channel 1's frame carries 2048 samples, the frame size the simulated scope sends.
        assertEquals(2048, screen.channels[1].getSampleTotal());
        // 0.3 V amplitude through the default 10X probe
        assertEquals(6.0, AcquisitionTest.value(m.labels[4].value), 0.4);

        // the next connect takes the calibration from the cache: no block is read again
        screen.startConnection("BTSCOPE-1", ADDRESS);
        // Had the cache been ignored, this count would have gone from 4 to 8.
        assertEquals(4, device.calibrationReads);

        // connected, the settings offer to disconnect, and do
        assertEquals(screen.getString(R.string.disconnect_from_device), settings(R.id.settings_secure_connect_scan_button));
        // The click itself disconnects, so the provider is no longer ready afterwards.
        assertFalse(screen.dataProvider.isDeviceReady());
    }

    @Test
    public void autoModeStopHoldsTheScopesFrameAndRunBringsFramesBack() throws Exception {
        connected();
        AcquisitionTest.stopAndRun(screen);
    }

    /** The signal screen's X-Y box, ticked or unticked by a tap; then Back. */
    private void xyBox(boolean on) {
        // Index 2 opens the signal screen; the box's state read back after the tap must match on,
        // which proves the tap toggled it.
        assertEquals(on, AcquisitionTest.press(screen, 2, SignalActivity.class, R.id.xy_mode_checkBox)
                .<CheckBox>findViewById(R.id.xy_mode_checkBox).isChecked());
    }

    @Test
    public void xyBoxDrawsOneFigureThatStopsAndRunsAndGivesTheTimeTracesBack() throws Exception {
        connected();
        float y = (float) screen.channels[0].getPosition();
        MainScreenTest.touch(screen.oscilloscopeView2, MotionEvent.ACTION_DOWN, 5, y); // CH1 selected
        MainScreenTest.touch(screen.oscilloscopeView2, MotionEvent.ACTION_UP, 5, y);
        xyBox(true);
        // renderType 2 marks channel 0 as drawing X-Y. Frames that were already queued in time
        // mode can still arrive first, hence the wait.
        AcquisitionTest.await("X-Y frames", () -> screen.channels[0].renderType == 2);
        AcquisitionTest.nextFrame(screen, 0);
        // The figure is checked on a live frame and again after a stop and run, which must keep
        // X-Y drawing.
        assertFigure();
        AcquisitionTest.stopAndRun(screen);
        assertFigure();

        xyBox(false);
        // Unticking must return channel 0 to renderType 0 and leave channel 1 selected before the
        // traces are measured.
        AcquisitionTest.await("time frames", () -> screen.channels[0].renderType == 0 && screen.channels[1].isSelected());
        AcquisitionTest.nextFrame(screen, 0);
        for (int ch = 0; ch < 2; ch++) {
            RectF drawn = new RectF();
            screen.channels[ch].currentPath().computeBounds(drawn, true);
            // Each time trace must again span the display width, within 20 px.
            assertEquals("channel " + ch, screen.state.displayWidth, drawn.width(), 20);
        }
    }

    /** Channel 1 against channel 2 drawn as one curve that turns back on itself, and no other trace. */
    private void assertFigure() {
        RectF drawn = new RectF();
        screen.channels[0].currentPath().computeBounds(drawn, true);
        // A figure with zero width or height would mean one of the channels was flat or missing.
        assertTrue(drawn.width() > 0 && drawn.height() > 0);
        float[] p = screen.channels[0].getPoints();
        // Points are stored as x, y pairs, so stepping i by 2 compares successive x values. More
        // than 100 decreases means the curve keeps turning back on itself, which a single
        // left-to-right time sweep never does.
        int back = 0;
        for (int i = 2; i < screen.channels[0].getSampleTotal(); i += 2)
            back += p[i] < p[i - 2] ? 1 : 0;
        assertTrue("x runs back", back > 100);
        // In X-Y mode only channel 0 carries the figure, so every other channel's path must be
        // empty.
        for (int ch = 1; ch < screen.channels.length; ch++)
            assertTrue("channel " + ch, screen.channels[ch].currentPath().isEmpty());
    }

    @Test
    public void newFirmwareFromTheSettingsUploadsAndRunsAgain() throws Exception {
        connected();
        AcquisitionTest.await("battery", () -> screen.state.battery.getPercent() > 0);
        // Sent sticky, so a later registration for ACTION_BATTERY_CHANGED still receives this
        // level.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 90).putExtra("scale", 100)); // the phone's own battery
        settings(R.id.settings_new_firmware_button);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.donot_turnoff_risks_dlg_txt), Shadows.shadowOf(confirm).getMessage().toString());
        // Confirming the warning dialog starts the upload.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The upload counts as finished once the progress dialog exists and has been dismissed; it
        // must end at 100.
        AcquisitionTest.await("upload done", () -> screen.progressDialog != null && !screen.progressDialog.isShowing());
        assertEquals(100, screen.progressDialog.getProgress());
        assertEquals(screen.getString(R.string.upload_was_successful_txt),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(2048 + 64, device.flashed.size()); // the image, then the calibration kept
        // A frame must arrive afterwards, showing the scope runs again after the upload.
        AcquisitionTest.nextFrame(screen, 0);
    }

    @Test
    public void bluetoothRefusedOffersTheEmulator() throws Exception {
        // Refusing the enable request leaves Bluetooth off, and the screen answers with the dialog
        // that offers the emulator.
        askToConnect(Activity.RESULT_CANCELED);
        assertEquals(screen.getString(R.string.run_emulator_dlg_txt),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(screen.dataProvider.isDeviceReady());
    }

    @Test
    public void bluetoothOffEndsTheLink() throws Exception {
        connect();
        AcquisitionTest.await("connected", () -> screen.dataProvider.isDeviceReady());
        // Only the broadcast changes here; the shadow adapter itself is left enabled.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        AcquisitionTest.await("not connected", () -> !screen.dataProvider.isDeviceReady()
                && status().equals(screen.getString(R.string.title_not_connected)));
    }

    @Test
    public void noDeviceAtTheAddressEndsInItsMessage() throws Exception {
        // Robolectric's socket refuses a connect once closed
        Shadows.shadowOf(socket).setConnectException(new IOException("no device"));
        // Closing the socket makes the shadow throw the IOException set above when the app tries
        // to connect with it.
        socket.close();
        connect();
        AcquisitionTest.await("not connected", () -> screen.dataProvider.transport.getState() == 1
                && status().equals(screen.getString(R.string.title_not_connected)));
        // The failure must reach the user as the connect-failed toast, not only as the status
        // line.
        assertEquals(screen.getString(R.string.bt_connect_failed), ShadowToast.getTextOfLatestToast());
    }
}
