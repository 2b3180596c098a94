/*
 * Robolectric tests that start the main Oscilloscope activity in an 800x480 dp landscape
 * configuration. Each starts a local source (emulator, microphone or accelerometer) through the
 * settings result and checks the traces and measurements that come out. start() builds the
 * activity and runs the surface callbacks. startSource() delivers the settings result. nextFrame()
 * and await() both idle the main looper and sleep in real time, because real producer threads feed
 * the traces. Each test stores its screen so stopSource() can shut the provider down and clear the
 * audio source before the next test.
 */
package oscilloscope.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;

import oscilloscope.android.CmnLibrary.MeasureResult;
import oscilloscope.android.CmnLibrary.WaveformTrace;

/** The local sources, started as the settings screen starts them, into the main screen's traces. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class AcquisitionTest {

    /**
     * JUnit makes a new instance per test, so this stays null until a test assigns it, which is
     * why stopSource checks it.
     */
    private Oscilloscope screen;

    @After
    public void stopSource() {
        if (screen != null)
            screen.dataProvider.shutdown();
        // Clearing the static audio source keeps the microphone test's generator out of later
        // tests.
        ShadowAudioRecord.clearSource();
    }

    static void pref(String key, String value) {
        // commit() writes synchronously, so values set before start() are already stored when the
        // screen reads its preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(key, value).commit();
    }

    /** The main screen as the host starts it, its two surfaces created at their laid-out size. */
    static Oscilloscope start() {
        // setup() takes the activity through create, start, resume and visible. The surface
        // callbacks are then invoked by hand, because the shadow holders do not invoke them.
        return surfaces(Robolectric.buildActivity(Oscilloscope.class).setup().get());
    }

    static Oscilloscope surfaces(Oscilloscope a) {
        // oscilloscopeView2 goes first. Each view gets surfaceCreated, then a looper idle so work
        // posted by that callback runs, then surfaceChanged with its laid-out size.
        for (SurfaceView view : new SurfaceView[] { a.oscilloscopeView2, a.oscilloscopeView }) {
            SurfaceHolder holder = view.getHolder();
            for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())
                callback.surfaceCreated(holder);
            idle(0);
            for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())
                callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
        }
        return a;
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock by the given time and runs tasks falling due,
        // delayed messages included; idle(0) runs only what is already due.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts a source as the settings screen's button does. */
    static void startSource(Oscilloscope a, int button) {
        // Delivers the settings screen's result as the activity receives it: request code 4, the
        // pressed button's id as the result code, and no data.
        a.onActivityResult(4, button, null);
        // 200 ms of looper time lets the messages posted while the source starts get handled.
        idle(200);
    }

    /** Waits, running the main looper, for a frame after the one now shown on the channel. */
    static WaveformTrace nextFrame(Oscilloscope a, int channel) throws InterruptedException {
        WaveformTrace trace = a.channels[channel];
        // A frame counts as new only when getBackBuffer returns a different array object than
        // before and the trace holds samples.
        short[] shown = trace.getBackBuffer();
        // At most 400 rounds of 20 ms of looper time plus 10 ms of real sleep, which is at least 4
        // s of real time before failing.
        for (int i = 0; i < 400; i++) {
            idle(20);
            if (trace.getBackBuffer() != shown && trace.getSampleTotal() > 0) {
                Thread.sleep(30); // let a frame that is being loaded finish
                return trace;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no new frame on channel " + channel);
    }

    static double value(String text) {
        // Example: "4,0" from a decimal-comma locale becomes 4.0; text with a decimal point is
        // unchanged.
        return Double.parseDouble(text.replace(',', '.'));
    }

    /** The main screen running the emulator, channel 1's zero line in the middle. */
    static Oscilloscope emulator() throws InterruptedException {
        Oscilloscope a = start();
        startSource(a, R.id.settings_start_emulator_button);
        place(a, 0, a.state.displayHeight / 2);
        return a;
    }

    /** Asserts that the frame shown on channel 1 now stays for 0.8 s, and returns it. */
    static short[] assertHeld(Oscilloscope a) throws InterruptedException {
        // The reverse of nextFrame's identity check: after 0.8 s of real time and 300 ms of looper
        // time, the back buffer must still be the very same array.
        short[] held = a.channels[0].getBackBuffer();
        Thread.sleep(800);
        idle(300);
        assertSame(held, a.channels[0].getBackBuffer());
        return held;
    }

    /** Builds the screen the main screen started last, lets the user act on it and hands its result back. */
    static <T extends Activity> T use(Oscilloscope a, Class<T> type, Consumer<T> action) {
        // Consumes one queued started intent; press() clears the queue first, so the intent read
        // is the one its click started.
        Intent intent = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The screen is built from that exact intent, so it sees whatever extras the main screen
        // put there.
        T started = Robolectric.buildActivity(type, intent).setup().get();
        action.accept(started);
        // receiveResult hands the child's result code and data to the main screen's
        // onActivityResult.
        Shadows.shadowOf(a).receiveResult(intent, Shadows.shadowOf(started).getResultCode(),
                Shadows.shadowOf(started).getResultIntent());
        return started;
    }

    /** A button of the main screen's panel (1 Settings, 2 Signal), then a button of the screen it opens. */
    static <T extends Activity> T press(Oscilloscope a, int panelButton, Class<T> type, int button) {
        Shadows.shadowOf(a).clearNextStartedActivities();
        ((ViewGroup) a.findViewById(R.id.main_buttons_panel)).getChildAt(panelButton).performClick();
        return use(a, type, screen -> screen.findViewById(button).performClick());
    }

    /** Waits, running the main looper, until the condition holds. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 800 rounds, at least 8 s of real sleep, pumping the looper too, since the
        // condition may depend on both.
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            idle(20);
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Run/Stop in the default Auto trigger mode, tapped as the user does: the frame is held and the
     * screen shows it stopped; the next tap runs again.
     */
    static void stopAndRun(Oscilloscope a) throws InterruptedException {
        View button = a.findViewById(R.id.pauseButton);
        // A fresh frame first shows that the source is producing before Stop is pressed.
        nextFrame(a, 0);
        button.performClick();
        await("stopped", () -> a.state.isPaused);
        assertEquals(a.getString(R.string.state_pause), ((TextView) a.findViewById(R.id.statusText)).getText().toString());
        assertTrue(button.isPressed());
        short[] held = assertHeld(a);
        button.performClick();
        // Run must bring a frame in a new array and leave both the paused flag and the pressed
        // look.
        assertNotSame(held, nextFrame(a, 0).getBackBuffer());
        assertFalse(a.state.isPaused || button.isPressed());
    }

    /** Moves a channel's zero line, as dragging its marker does. */
    static void place(Oscilloscope a, int channel, float y) throws InterruptedException {
        // Waiting for a new frame afterwards makes later reads see a frame drawn with the moved
        // zero line.
        a.channels[channel].setPosition(y);
        idle(100);
        nextFrame(a, channel);
    }

    @Test
    public void emulatorChannelsFollowTheTimeAndVoltsCommands() throws Exception {
        screen = start();
        startSource(screen, R.id.settings_start_emulator_button);
        // The emulator reports mode 2; the microphone and accelerometer tests expect 1 and 3.
        assertEquals(2, screen.dataProvider.getMode());
        place(screen, 0, screen.state.displayHeight / 2);
        // labels[0] is checked to be the frequency by its name; labels[4] is read by position
        // only.
        MeasureResult m = screen.state.measure.buildMeasurements(nextFrame(screen, 0), null, false);
        assertEquals("Freq:", m.labels[0].name);
        assertEquals(50, value(m.labels[0].value), 1);
        // 0.2 V amplitude through the default 10X probe
        assertEquals(4.0, value(m.labels[4].value), 0.3);
        // Channel 2 is expected at half channel 1's frequency, 25 Hz against 50 Hz.
        MeasureResult square = screen.state.measure.buildMeasurements(nextFrame(screen, 1), null, false);
        assertEquals(25, value(square.labels[0].value), 1);

        // clone() keeps the samples as read now, whatever later happens to that array.
        short[] before = nextFrame(screen, 0).getBackBuffer().clone();
        int peak = 0;
        for (int i = 0; i < 250; i++)
            peak = Math.max(peak, before[i]);
        // one volts/div step down doubles the trace's height, the volts stay
        screen.onChannelVoltClick(screen.findViewById(R.id.ch1_v_plus_btn));
        // The first frame after the click may still use the old scale, so it is skipped and the
        // next one is measured.
        nextFrame(screen, 0);
        WaveformTrace finer = nextFrame(screen, 0);
        int finerPeak = 0;
        for (int i = 0; i < 250; i++)
            finerPeak = Math.max(finerPeak, finer.getBackBuffer()[i]);
        // Heights are taken from getTimeOffset as the zero level. Example: a peak 100 above zero
        // before the click and about 200 after gives the ratio 2.
        int zero = (int) finer.getTimeOffset();
        assertEquals(2.0, (finerPeak - zero) / (double) (peak - zero), 0.2);
        m = screen.state.measure.buildMeasurements(finer, null, false);
        assertEquals(4.0, value(m.labels[4].value), 0.3);

        // a slower time base (20 ms/div to 50 ms/div): the same 50 Hz in fewer points a period
        screen.onTimeButtonClick(screen.findViewById(R.id.t_minus_btn));
        // One step from the default time base must land on index 15.
        assertEquals(15, screen.state.timebaseIndex);
        // A frame is skipped again so the one measured was taken at the new time base.
        nextFrame(screen, 0);
        m = screen.state.measure.buildMeasurements(nextFrame(screen, 0), null, false);
        assertEquals(50, value(m.labels[0].value), 1);
    }

    @Test
    public void triggerPointFollowsTheTimeMarker() throws Exception {
        screen = emulator();
        // the marker a quarter of the way across: the falling (default edge) zero crossing moves there
        screen.timeTrigger.setOffset(screen.state.displayWidth / 4);
        idle(200);
        nextFrame(screen, 0);
        WaveformTrace sine = nextFrame(screen, 0);
        short[] s = sine.getBackBuffer();
        // at is 250 / 4 = 62 by integer division. Sample 60 must be above zero and sample 64 at or
        // below it, which is a falling crossing at the marker.
        int zero = (int) Math.round(sine.getTimeOffset()), at = 250 / 4;
        assertTrue(s[at - 2] > zero && s[at + 2] <= zero);
    }

    @Test
    public void autoModeStopHoldsTheFrameAndRunBringsFramesBack() throws Exception {
        screen = emulator();
        stopAndRun(screen);
    }

    @Test
    public void normalTriggerHoldsTheFrameAndStopRuns() throws Exception {
        screen = emulator();
        // The stored preference plus refreshStateFor with true switches the trigger mode while the
        // source runs; the single-shot test does the same.
        Oscilloscope.storeStringPref(screen, "trigger_mode", "Normal");
        Oscilloscope.refreshStateFor(screen, true);
        idle(100);
        nextFrame(screen, 0);
        // the level far above the sine: nothing crosses it, the last frame stays
        screen.voltTrigger.setPosition(screen.channels[0].getPosition() - screen.state.displayHeight / 2 + 5);
        // Looper idle, real sleep, then idle again gives any frame already on its way time to land
        // before the hold is checked.
        idle(200);
        Thread.sleep(400);
        idle(100);
        assertHeld(screen);
        // back within the signal: frames come again
        screen.voltTrigger.setPosition(screen.channels[0].getPosition() - 10);
        idle(200);
        nextFrame(screen, 0);

        // Called directly with a null view; the first call stops and the second runs again.
        screen.startStopButtonClick(null);
        idle(100);
        Thread.sleep(300);
        idle(100);
        short[] held = assertHeld(screen);
        screen.startStopButtonClick(null);
        assertNotSame(held, nextFrame(screen, 0).getBackBuffer());
    }

    @Test
    public void singleShotTakesOneFrameUntilRearmed() throws Exception {
        screen = emulator();
        Oscilloscope.storeStringPref(screen, "trigger_mode", "Single");
        Oscilloscope.refreshStateFor(screen, true);
        // one sweep, then the screen shows it as paused
        for (int i = 0; i < 100 && !screen.state.isPaused; i++) {
            idle(50);
            Thread.sleep(20);
        }
        assertTrue(screen.state.isPaused);
        short[] shot = assertHeld(screen);
        // a tap on the screen re-arms: one more frame
        screen.uiHandler.obtainMessage(17).sendToTarget();
        assertNotSame(shot, nextFrame(screen, 0).getBackBuffer());
    }

    @Test
    public void microphoneToneMeasuresItsFrequencyAndSpectrumPeak() throws Exception {
        pref("_AR_OscTimeDiv", "9"); // 0.5 ms/div
        pref("AROscFFTEnabled", "true");
        // A one-element array lets the anonymous source carry the phase across reads, so the tone
        // stays continuous between buffers.
        final double[] phase = { 0 };
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (8000 * Math.sin(phase[0]));
                    // Phase step for 1000 Hz at 48000 samples a second: 2π/48 radians a sample, 48
                    // samples a period.
                    phase[0] += 2 * Math.PI * 1000 / 48000;
                }
                try {
                    // Sleeps for the buffer's play time, e.g. 480 samples for 10 ms, so input
                    // arrives at the pace of real audio.
                    Thread.sleep(size * 1000L / 48000);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        // Granted before start() so the microphone source has permission when it opens.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        screen = start();
        startSource(screen, R.id.settings_start_micdata_button);
        assertEquals(1, screen.dataProvider.getMode());
        MeasureResult m = screen.state.measure.buildMeasurements(nextFrame(screen, 0), null, false);
        // A unit starting with k is scaled by 1000, so both "1 kHz" and "1000 Hz" pass within 20
        // Hz.
        assertEquals(1000, value(m.labels[0].value) * (m.labels[0].unit.startsWith("k") ? 1000 : 1), 20);

        WaveformTrace spectrum = nextFrame(screen, 1);
        short[] s = spectrum.getBackBuffer();
        int peak = 0;
        // At 20 kHz across 250 points each point covers 80 Hz, so 1000 Hz lands at 12.5. The
        // tolerance of 1 accepts either neighbour.
        for (int i = 1; i < spectrum.getSampleTotal(); i++)
            if (s[i] > s[peak])
                peak = i;
        // 2 kHz a division over ten divisions of 250 points: 1 kHz is point 12 or 13
        assertEquals(12.5, peak, 1);
    }

    @Test
    public void accelerometerAxesReachThreeChannels() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        final ShadowSensorManager shadow = Shadows.shadowOf(sensors);
        // The accelerometer is added before start() so the source finds one when it starts.
        final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadow.addSensor(sensor);
        screen = start();
        startSource(screen, R.id.settings_start_accel_button);
        assertEquals(3, screen.dataProvider.getMode());
        // A background thread sends the same reading about every millisecond, up to 4000 events,
        // while the main thread pumps the looper.
        Thread feeder = new Thread(() -> {
            for (int i = 0; i < 4000 && !Thread.currentThread().isInterrupted(); i++) {
                shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(sensor).setValues(new float[] { 4f, -8f, 9.8f }).setTimestamp(i).build());
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        feeder.start();
        try {
            int[] zero = new int[3];
            int[] level = new int[3];
            for (int ch = 0; ch < 3; ch++) {
                WaveformTrace axis = nextFrame(screen, ch);
                // Each level is the middle sample measured from that trace's zero.
                zero[ch] = (int) Math.round(axis.getTimeOffset());
                level[ch] = axis.getBackBuffer()[axis.getSampleTotal() / 2] - zero[ch];
            }
            // x = 4, y = -8, z = 9.8 m/s^2
            assertTrue(level[0] > 0);
            // y = -8 is -2 times x = 4, so the levels keep that ratio within 0.3 only if the axes
            // share one scale.
            assertEquals(-2.0, level[1] / (double) level[0], 0.3);
            // z = 9.8 is above x = 4, so its level must be larger.
            assertTrue(level[2] > level[0]);
        } finally {
            // Interrupting in finally stops the feeder even when an assertion fails.
            feeder.interrupt();
        }
    }
}
