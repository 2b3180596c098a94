/*
 * Drives the main Oscilloscope activity through its views and handlers: the source kept across a
 * restart, the drawn traces and status colour, held-button repeat, trigger controls, drag, select
 * and long press, pinch and double tap, measurements, pickers and math channels, the decoder
 * dialog, CSV export and the source icon. Most tests start the emulator source through
 * AcquisitionTest and send synthetic MotionEvents, with touch() for one pointer and pointers() for
 * several. In between, AcquisitionTest.idle lets the main looper run, so delayed handlers such as
 * button repeat, long press and double tap get to fire. The after-hook shuts down the data
 * provider of whatever activity a holds, so every test must keep a pointing at the running screen.
 */
package oscilloscope.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import oscilloscope.android.CmnLibrary.OscState;
import oscilloscope.android.CmnLibrary.WaveformTrace;

/** The main screen's own jobs, through its views, handlers and messages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    /**
     * Every test assigns this field, so stop() can end that screen's acquisition.
     */
    private Oscilloscope a;

    @After
    public void stop() {
        if (a != null)
            a.dataProvider.shutdown();
    }

    private Oscilloscope emulator() throws InterruptedException {
        return a = AcquisitionTest.emulator();
    }

    static void touch(View v, int action, float x, float y) {
        // Down time and event time are both now, making the event a fresh single-pointer touch; it
        // goes back to the pool after dispatch.
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void chosenSourceComesBackAfterARestart() throws Exception {
        // setup() takes the activity through to resumed; with no saved source yet, the screen
        // opens the settings by itself.
        ActivityController<Oscilloscope> first = Robolectric.buildActivity(Oscilloscope.class).setup();
        a = AcquisitionTest.surfaces(first.get());
        Intent settings = Shadows.shadowOf(a).getNextStartedActivity(); // no source yet: the settings
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        AcquisitionTest.startSource(a, R.id.settings_start_emulator_button);
        // The saved source is checked after pause and stop have run.
        first.pause().stop();
        assertEquals("DEMO_DS", PreferenceManager.getDefaultSharedPreferences(a).getString("AROscCurrDS", ""));
        // Shut down by hand here, because a is about to point at the second screen and stop()
        // would miss this one.
        a.dataProvider.shutdown();

        ActivityController<Oscilloscope> second = Robolectric.buildActivity(Oscilloscope.class).setup();
        a = AcquisitionTest.surfaces(second.get());
        assertNull(Shadows.shadowOf(a).getNextStartedActivity()); // no settings screen this time
        // Mode 2 is the value the restored emulator source gives in this test.
        assertEquals(2, a.dataProvider.getMode());
        AcquisitionTest.idle(300);
        AcquisitionTest.nextFrame(a, 0);
    }

    @Test
    public void tracesAreDrawnAndTheStatusShowsTheTriggerState() throws Exception {
        emulator();
        AcquisitionTest.nextFrame(a, 0);
        AcquisitionTest.idle(300);
        EditText status = a.findViewById(R.id.statusText);
        // auto trigger, and the frames are triggered
        assertEquals(a.getString(R.string.state_started), status.getText().toString());
        assertEquals(Color.GREEN, status.getCurrentTextColor());

        OscilloscopeView view = a.oscilloscopeView;
        // The view draws through its buffer canvas into an off-screen bitmap, which is then
        // scanned pixel by pixel.
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.drawFrame(view.bufferCanvas, new Canvas(screen));
        int green = 0, yellow = 0;
        for (int x = 0; x < screen.getWidth(); x++)
            for (int y = 0; y < screen.getHeight(); y++) {
                int c = screen.getPixel(x, y);
                // A pixel counts as green if its green channel is above 160 with red at most 160
                // and blue at most 100, and as yellow if both green and red are above 160 with low
                // blue. More than 200 of each means both traces were drawn.
                boolean red = Color.red(c) > 160, blue = Color.blue(c) > 100, greenish = Color.green(c) > 160;
                green += greenish && !red && !blue ? 1 : 0;
                yellow += greenish && red && !blue ? 1 : 0;
            }
        assertTrue("sine trace drawn: " + green, green > 200);
        assertTrue("square trace drawn: " + yellow, yellow > 200);
    }

    @Test
    public void heldVoltButtonRepeatsAndRescalesTheTriggerLevel() throws Exception {
        a = AcquisitionTest.start();
        // A level of 10 units at 0.08 per unit is 0.8; after the press, 20 units at 0.04 per unit
        // keeps it at 0.8.
        a.voltTrigger.setLevelValue(10);
        View plus = a.findViewById(R.id.ch1_v_plus_btn);
        touch(plus, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(3, a.channels[0].getIndex(false));
        assertEquals(20, a.voltTrigger.getScaledOffset(), 1e-9); // 0.08 to 0.04 per unit
        // The first repeat step needs about 650 ms of hold; after that a step comes every 100 ms,
        // and releasing the button stops them.
        AcquisitionTest.idle(650);
        assertEquals(2, a.channels[0].getIndex(false));
        AcquisitionTest.idle(100);
        assertEquals(1, a.channels[0].getIndex(false));
        touch(plus, MotionEvent.ACTION_UP, 1, 1);
        AcquisitionTest.idle(500);
        assertEquals(1, a.channels[0].getIndex(false));

        View slower = a.findViewById(R.id.t_minus_btn);
        touch(slower, MotionEvent.ACTION_DOWN, 1, 1);
        touch(slower, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(15, a.state.timebaseIndex);
    }

    @Test
    public void voltsStepKeepsEveryTraceDrawn() throws Exception {
        emulator();
        View minus = a.findViewById(R.id.ch1_v_minus_btn);
        // Both channels must still have a path after a volts step, first on a live frame.
        touch(minus, MotionEvent.ACTION_DOWN, 1, 1);
        touch(minus, MotionEvent.ACTION_UP, 1, 1);
        AcquisitionTest.nextFrame(a, 0);
        for (int ch = 0; ch < 2; ch++)
            assertTrue("channel " + ch, a.channels[ch].isEnabled() && !a.channels[ch].currentPath().isEmpty());
        // and on a held frame
        a.findViewById(R.id.pauseButton).performClick();
        // While paused, no new frame comes along to redraw the traces, so the step itself must
        // keep both paths.
        AcquisitionTest.await("stopped", () -> a.state.isPaused);
        int index = a.channels[0].getIndex(false);
        touch(minus, MotionEvent.ACTION_DOWN, 1, 1);
        touch(minus, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(index + 1, a.channels[0].getIndex(false));
        for (int ch = 0; ch < 2; ch++)
            assertTrue("held channel " + ch, a.channels[ch].isEnabled() && !a.channels[ch].currentPath().isEmpty());
    }

    @Test
    public void triggerControlsSetTheTrigger() throws Exception {
        emulator();
        // Trigger settings are written to the shared OscState.model, which the assertions read
        // directly.
        a.findViewById(R.id.trigger_mode_normal_rbtn).performClick();
        assertTrue(OscState.model.isNormal());
        a.findViewById(R.id.tr_down_btn).performClick();
        assertEquals("Fall", OscState.model.getSlope());
        a.findViewById(R.id.ch2_tr_source_chbox).performClick();
        assertEquals("CH2", OscState.model.getChannel());
        a.findViewById(R.id.dc_ch1_rbtn).performClick();
        assertEquals("DC", OscState.model.getCoupling(0));
        AcquisitionTest.idle(100);
        assertFalse(a.findViewById(R.id.tr_down_btn).isEnabled());
        a.findViewById(R.id.trigger_mode_singl_rbtn).performClick();
        assertTrue(OscState.model.isSingle());
    }

    @Test
    public void touchesDragSelectAndOpenTheChannelMenu() throws Exception {
        emulator();
        OscilloscopeView2 handles = a.oscilloscopeView2;
        // Channel 2's handle is dragged 60 px down; after that, a tap that does not move selects
        // it.
        float y = (float) a.channels[1].getPosition();
        touch(handles, MotionEvent.ACTION_DOWN, 5, y);
        touch(handles, MotionEvent.ACTION_MOVE, 5, y + 60);
        touch(handles, MotionEvent.ACTION_UP, 5, y + 60);
        assertEquals(y + 60, a.channels[1].getPosition(), 1);
        touch(handles, MotionEvent.ACTION_DOWN, 5, y + 60);
        touch(handles, MotionEvent.ACTION_UP, 5, y + 60);
        assertEquals(1, a.state.selectedChannel);

        OscilloscopeView scope = a.oscilloscopeView;
        // The time trigger marker is dragged sideways 40 px along the top of the scope view.
        float x = (float) a.timeTrigger.getOffset();
        touch(scope, MotionEvent.ACTION_DOWN, x, 10);
        touch(scope, MotionEvent.ACTION_MOVE, x + 40, 10);
        touch(scope, MotionEvent.ACTION_UP, x + 40, 10);
        assertEquals(x + 40, a.timeTrigger.getOffset(), 1);

        // the trigger level marker: dragged, then a double tap puts it back on the channel's zero
        float level = (float) a.voltTrigger.getPosition();
        touch(scope, MotionEvent.ACTION_DOWN, 5, level);
        touch(scope, MotionEvent.ACTION_MOVE, 5, level + 30);
        touch(scope, MotionEvent.ACTION_UP, 5, level + 30);
        assertEquals(level + 30, a.voltTrigger.getPosition(), 1);
        // The two taps come 60 ms apart, with 400 ms of quiet before and after, so they count as
        // one double tap and not as part of the drag.
        AcquisitionTest.idle(400);
        touch(scope, MotionEvent.ACTION_DOWN, 5, level + 30);
        touch(scope, MotionEvent.ACTION_UP, 5, level + 30);
        AcquisitionTest.idle(60);
        touch(scope, MotionEvent.ACTION_DOWN, 5, level + 30);
        touch(scope, MotionEvent.ACTION_UP, 5, level + 30);
        AcquisitionTest.idle(400);
        assertEquals(a.channels[a.state.activeChannel].getPosition(), a.voltTrigger.getPosition(), 1);

        WaveformTrace sine = AcquisitionTest.nextFrame(a, 0);
        sine.currentPath();
        // Point 100 of the sine, at p[200] and p[201], lies on its path. Pending intents are
        // drained first, so the next one read is the menu's, which carries line index 0 for
        // channel 0.
        float[] p = sine.getPoints();
        Shadows.shadowOf(a).getNextStartedActivity();
        touch(scope, MotionEvent.ACTION_DOWN, p[200], p[201]);
        AcquisitionTest.idle(1000); // held: a long press
        touch(scope, MotionEvent.ACTION_UP, p[200], p[201]);
        Intent menu = Shadows.shadowOf(a).getNextStartedActivity();
        assertNotNull(menu);
        assertEquals(SignalMenu.class.getName(), menu.getComponent().getClassName());
        assertEquals(0, menu.getIntExtra("line_ind_value", -1));
    }

    private static void pointers(View v, int action, long downTime, float... xy) {
        // One PointerProperties and PointerCoords entry is made for each x, y pair, with ids 0 to
        // n − 1; all events of one gesture share downTime.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void pinchChangesTheTimeBaseAndDoubleTapShowsTheControls() throws Exception {
        emulator();
        OscilloscopeView scope = a.oscilloscopeView;
        long down = SystemClock.uptimeMillis();
        // The two fingers start 100 px apart and spread to 200 px, and the time base index ends at
        // 13.
        pointers(scope, MotionEvent.ACTION_DOWN, down, 300, 300);
        pointers(scope, MotionEvent.ACTION_MOVE, down, 300, 300, 400, 300);
        pointers(scope, MotionEvent.ACTION_MOVE, down, 250, 300, 450, 300); // fingers spread
        pointers(scope, MotionEvent.ACTION_UP, down, 250, 300);
        AcquisitionTest.idle(100);
        assertEquals(13, a.state.timebaseIndex);

        // A point near the bottom-right corner; a 40 ms tap, a 60 ms gap and a second tap form the
        // double tap that shows the main buttons.
        float x = scope.getWidth() - 20, y = scope.getHeight() - 20;
        down = SystemClock.uptimeMillis();
        pointers(scope, MotionEvent.ACTION_DOWN, down, x, y);
        AcquisitionTest.idle(40);
        pointers(scope, MotionEvent.ACTION_UP, down, x, y);
        AcquisitionTest.idle(60);
        down = SystemClock.uptimeMillis();
        pointers(scope, MotionEvent.ACTION_DOWN, down, x, y);
        pointers(scope, MotionEvent.ACTION_UP, down, x, y);
        AcquisitionTest.idle(500);
        assertTrue(a.mainButtonsVisible);
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_buttons_panel).getVisibility());
    }

    @Test
    public void measureButtonShowsCursorsAndValues() throws Exception {
        emulator();
        a.setActiveChannel(0);
        AcquisitionTest.nextFrame(a, 0);
        a.measureButtonClick(null);
        AcquisitionTest.idle(300);
        assertTrue(a.measureHelper.isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.measureInfoSD).getVisibility());
        // Seven rows, the last starting with dt:.
        assertEquals(7, a.measureInfoAdapter.getCount());
        assertTrue(a.measureInfoAdapter.getItem(6).startsWith("dt:"));

        // the signal-info drawer lists the selected channel's measurements
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // The view is drawn eleven times before the drawer's adapter is read; the decoder test
        // below relies on the same count to run the decoders.
        for (int i = 0; i < 11; i++)
            a.oscilloscopeView2.onDraw(canvas);
        AcquisitionTest.idle(100);
        assertEquals(5, a.sigInfoAdapter.getCount());
        assertTrue(a.sigInfoAdapter.getItem(4).startsWith("Freq:"));

        a.zoomButtonClick(null);
        assertTrue(a.zoomed);
    }

    @Test
    public void pickersAndMathDialogChangeTheTraces() throws Exception {
        a = AcquisitionTest.start();
        // Request code 4 carries the pressed button's id in the result-code slot; font_size_button
        // opens the number picker with a maximum of 40.
        a.onActivityResult(4, R.id.font_size_button, null);
        assertEquals(View.VISIBLE, a.mainNumPicker.getVisibility());
        assertEquals(40, a.mainNumPicker.getMaxValue());
        a.mainNumPicker.setValue(20);
        Shadows.shadowOf(a.mainNumPicker).getOnValueChangeListener().onValueChange(a.mainNumPicker, 16, 20);
        // The picker value is in dp, so fontSizePx is 20 × density.
        assertEquals(20 * a.state.density, a.state.fontSizePx, 0.01);

        a.setActiveChannel(0);
        a.onActivityResult(4, R.id.treace_num_button, null);
        // Trace count 5 makes channel 0 keep five buffers.
        Shadows.shadowOf(a.mainNumPicker).getOnValueChangeListener().onValueChange(a.mainNumPicker, 1, 5);
        assertEquals(5, a.channels[0].getBufferCount());

        a.onActivityResult(4, R.id.math_button, null);
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TableLayout table = popup.getContentView().findViewById(R.id.math_channels_table);
        // Row 3 holds the math channel; OK writes the formula to channels[3] as its label, makes
        // it active and closes the popup.
        TableRow d = (TableRow) table.getChildAt(3);
        ((EditText) d.findViewById(R.id.math_formula_tv)).setText("A+B");
        popup.getContentView().findViewById(R.id.math_button_ok).performClick();
        assertEquals("A+B", a.channels[3].label);
        assertTrue(a.channels[3].mathActive);
        assertFalse(popup.isShowing());
    }

    @Test
    public void mathChannelMenuShowsItsActiveStateAndSwitchesItOff() throws Exception {
        emulator();
        AcquisitionTest.press(a, 2, SignalActivity.class, R.id.math_button);
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TableRow d = (TableRow) popup.getContentView().<TableLayout>findViewById(R.id.math_channels_table).getChildAt(3);
        ((EditText) d.findViewById(R.id.math_formula_tv)).setText("A+B");
        popup.getContentView().findViewById(R.id.math_button_ok).performClick();
        // A frame of the sum is fetched so a point on its path exists to long-press.
        WaveformTrace sum = AcquisitionTest.nextFrame(a, 3);
        sum.currentPath();
        float[] p = sum.getPoints();
        // Stale intents are cleared so that use() finds the menu opened by this long press.
        Shadows.shadowOf(a).clearNextStartedActivities();
        touch(a.oscilloscopeView, MotionEvent.ACTION_DOWN, p[100], p[101]);
        AcquisitionTest.idle(1000); // held: a long press
        touch(a.oscilloscopeView, MotionEvent.ACTION_UP, p[100], p[101]);
        AcquisitionTest.use(a, SignalMenu.class, menu -> {
            // Line index 3 is the math channel; unticking its active box must switch it off and
            // hide it.
            assertEquals(3, menu.getIntent().getIntExtra("line_ind_value", -1));
            CheckBox active = menu.findViewById(R.id.math_active_cb);
            assertTrue(active.isChecked());
            active.performClick();
        });
        assertFalse(a.channels[3].mathActive);
        assertFalse(a.channels[3].isVisible());
    }

    @Test
    public void decoderDialogSwitchesOffAndDeletes() throws Exception {
        emulator();
        // Request 7 with decoder_index 3 adds a UART decoder as annotation 0.
        a.onActivityResult(7, android.app.Activity.RESULT_OK, new Intent().putExtra("decoder_index", 3));
        oscilloscope.android.CmnLibrary.render.TraceRenderer uart = a.state.annotations.get(0);
        AcquisitionTest.nextFrame(a, 0);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 11; i++)
            a.oscilloscopeView2.onDraw(canvas); // every eleventh draw runs the decoders
        // The decoder is fed both emulator channels.
        assertEquals(2, uart.getSource().getChannels().length);
        // The second argument chooses what the same button does: with 0 it switches the decoder
        // off, with 1 it removes it from annotations.
        Oscilloscope.showDecoderDialog(a, 0, uart);
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TableLayout table = popup.getContentView().findViewById(R.id.decoder_table_layout);
        assertTrue(table.getChildCount() > 5); // name row, channels and options
        popup.getContentView().findViewById(R.id.decoder_on_off_btn).performClick();
        assertFalse(uart.isEnabled());
        Oscilloscope.showDecoderDialog(a, 1, uart);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.decoder_on_off_btn).performClick();
        assertEquals(0, a.state.annotations.size());
    }

    @Test
    public void savesTheSelectedChannelAsCsv() throws Exception {
        // Saving needs mounted external storage; with no active channel (−1), a toast refuses
        // first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        emulator();
        a.setActiveChannel(-1);
        AcquisitionTest.press(a, 1, SettingsActivity.class, R.id.settings_save_signal_button);
        assertEquals(a.getString(R.string.signal_not_selected), ShadowToast.getTextOfLatestToast());
        a.setActiveChannel(0);
        AcquisitionTest.nextFrame(a, 0);
        AcquisitionTest.press(a, 1, SettingsActivity.class, R.id.settings_save_signal_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AcquisitionTest.idle(100);
        File csv = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "SignalData.csv");
        String[] lines = new String(Files.readAllBytes(csv.toPath())).split("\n");
        // One line per sample, 250 in all, with the volts in the second comma-separated field.
        assertEquals(250, lines.length);
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (String line : lines) {
            double volts = Double.parseDouble(line.split(",")[1]);
            min = Math.min(min, volts);
            max = Math.max(max, volts);
        }
        // the volts the trace shows: the 0.2 V sine through the default 10X probe
        assertEquals(2.0, max, 0.2);
        assertEquals(-2.0, min, 0.2);
    }

    @Test
    public void sourceIconTellsTheSource() throws Exception {
        emulator();
        // The click answers with a toast naming the source, and the icon is the emulator's
        // drawable.
        a.findViewById(R.id.currDataSource).performClick();
        assertEquals(a.getString(R.string.start_signal_emulator), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.demo_blank, Shadows.shadowOf(((android.widget.ImageView) a.findViewById(R.id.currDataSource))
                .getDrawable()).getCreatedFromResId());
    }
}
