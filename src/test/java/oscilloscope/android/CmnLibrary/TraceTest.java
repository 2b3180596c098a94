/*
 * Checks the trace classes' geometry on a 1000 × 400 display: how samples map to pixels and how a
 * time-base step rescales them, inverted polarity, dragging the time cursor and its clamp, the
 * trigger level's veto through its listener, and the measurement lines. channel() and marker()
 * build a WaveformTrace the way the screen does, and DecoderTest reuses them. Listeners are
 * anonymous ChannelListener overrides that record calls in one-element arrays the test then reads.
 */
package oscilloscope.android.CmnLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import oscilloscope.android.SharedLibrary.BitmapWrapper;
import oscilloscope.android.SharedLibrary.ColorPaint;
import oscilloscope.android.SharedLibrary.CopyablePath;

@RunWith(RobolectricTestRunner.class)
public class TraceTest {

    static BitmapWrapper[] marker() {
        // One blank 4 × 8 bitmap serves as the trace's only marker; its pixels play no part, only
        // that a marker exists to be swapped when polarity flips.
        return new BitmapWrapper[] { new BitmapWrapper(Bitmap.createBitmap(4, 8, Bitmap.Config.ARGB_8888)) };
    }

    /** A channel as Oscilloscope.onCreate builds it, on a 1000 x 400 display. */
    static WaveformTrace channel() {
        WaveformTrace trace = new WaveformTrace(new CopyablePath(), new ColorPaint(), marker(),
                ScaleTables.voltsPerDivision, ScaleTables.timeDivisions);
        trace.setRange(1000, 400);
        // Index 4 is the volts-per-division entry these tests rely on: it gives 0.08 from
        // getValue, and 200 units fill the 400 px height.
        trace.setIndex(4);
        return trace;
    }

    @Test
    public void loadedSamplesGiveThePathPointsAndScales() {
        WaveformTrace trace = channel();
        short[] samples = { 0, 50, 100, 200 };
        // Four samples over 1000 px put x at 0, 250, 500 and 750. Each y is 400 − 2 × sample, so 0
        // maps to 400, 50 to 300 and 200 to 0. Points are stored as x, y pairs, so p[6] and p[7]
        // belong to the fourth sample.
        trace.loadWithOffset(samples, 4, 5, false, false, 0);
        trace.currentPath();
        float[] p = trace.getPoints();
        // four samples across 1000 px; 200 units span the 400 px height, from the bottom
        assertEquals(0, p[0], 0.01);
        assertEquals(400, p[1], 0.01);
        assertEquals(250, p[2], 0.01);
        assertEquals(300, p[3], 0.01);
        assertEquals(750, p[6], 0.01);
        assertEquals(0, p[7], 0.01);
        assertEquals(0.08, trace.getValue(false), 1e-9);
        // a time/div step from 0.8 ms to 2 ms draws the same capture 2.5 times closer
        trace.zoomAt(15, 14); // new index, old index, as adjustChannel passes them
        trace.currentPath();
        // The spacing between samples shrinks from 250 px to 100 px.
        assertEquals(250 / 2.5, trace.getPoints()[2] - trace.getPoints()[0], 0.01);
    }

    @Test
    public void invertedChannelDrawsFromTheTopAndFlipsItsMarker() {
        WaveformTrace trace = channel();
        Bitmap before = ((BitmapWrapper) trace.probes[0]).getBitmap();
        // Polarity −1 replaces the marker bitmap with a new one and measures from the top, so
        // sample 50 lands at y 100 rather than 300.
        trace.setPolarity(-1);
        assertTrue(before != ((BitmapWrapper) trace.probes[0]).getBitmap());
        trace.loadWithOffset(new short[] { 50, 50 }, 2, 5, false, false, 0);
        trace.currentPath();
        assertEquals(100, trace.getPoints()[1], 0.01);
    }

    @Test
    public void draggingTheTimeCursorFiresItsListener() {
        CursorTrace cursor = new CursorTrace(new ColorPaint(), marker());
        cursor.setRange(1000, 400);
        final int[] fired = new int[1];
        cursor.setListener(new ChannelListener() {
            @Override
            public void onDataCleared() {
                fired[0]++;
            }
        });
        cursor.setOffset(300); // hidden marker: not movable
        assertEquals(0, fired[0]);
        // A hidden cursor cannot be moved, which is why it is selected before the nudge.
        cursor.setSelected(true);
        // Once selected, a nudge moves both the offset and the first point to 200, and the
        // listener's onDataCleared runs once.
        cursor.nudge(200);
        assertEquals(1, fired[0]);
        assertEquals(200, cursor.getOffset(), 0);
        assertEquals(200, cursor.getPoints()[0], 0);
        cursor.nudge(5000); // clamped to 90 % of the width
        assertEquals(900, cursor.getOffset(), 0);
    }

    @Test
    public void triggerLevelMoveAsksTheListenerFirst() {
        OffsetTrace level = new OffsetTrace(new ColorPaint(), marker());
        // allow decides what isLevelAllowed answers, so the same trace is tried first vetoed, then
        // permitted.
        final boolean[] allow = { false };
        final int[] moved = new int[1];
        level.setListener(new ChannelListener() {
            @Override
            public boolean isLevelAllowed(float position) {
                return allow[0];
            }

            @Override
            public void onDataUpdated() {
                moved[0]++;
            }
        });
        level.setPosition(120);
        // The veto leaves the level at 0, and no update fires.
        assertEquals(0, level.getPosition(), 0);
        allow[0] = true;
        level.setPosition(120);
        // Once the move is allowed, the line's y becomes 120 and onDataUpdated runs exactly once.
        assertEquals(120, level.getPoints()[1], 0);
        assertEquals(1, moved[0]);
        // An unselected level ignores a touch even on its own line.
        assertFalse(level.onTouch(500, 120)); // not selected: no hit
    }

    @Test
    public void measurementLinesFollowTheirAxis() {
        MeasureCursor t1 = new MeasureCursor(new ColorPaint(), "t1");
        t1.setLine(new float[] { 250, 0, 250, 400 });
        MeasureCursor v1 = new MeasureCursor(new ColorPaint(), "V1");
        v1.setLine(new float[] { 0, 100, 1000, 100 });
        // t1 is vertical, so setPositionX moves both of its x ends to 300 and setPosition leaves
        // its top at y 0. V1 is horizontal, so setPositionY moves it to y 150 and setOffset leaves
        // its left end at x 0.
        t1.setPositionX(300);
        t1.setPosition(50);
        v1.setPositionY(150);
        v1.setOffset(10);
        assertEquals(300, t1.getPoints()[0], 0);
        assertEquals(300, t1.getPoints()[2], 0);
        assertEquals(0, t1.getPoints()[1], 0);
        assertEquals(150, v1.getPoints()[1], 0);
        assertEquals(0, v1.getPoints()[0], 0);
        // The point (305, 200) lies 5 px from t1 but 50 px from V1, so only t1 reports a hit.
        assertTrue(t1.hitTest(305, 200));
        assertFalse(v1.hitTest(305, 200));
    }
}
