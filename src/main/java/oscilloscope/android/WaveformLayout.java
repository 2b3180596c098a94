/*
 * Keeps four measurement cursors, two vertical time lines and two horizontal voltage lines, and
 * passes them to the state's measure object for drawing and measuring. layoutTraces places them at
 * quarter positions of the canvas. setEnabled and the handler field trigger a redraw and an info
 * refresh only while the layout is enabled. The time cursors share one listener and the voltage
 * cursors another.
 */
package oscilloscope.android;

import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;

import oscilloscope.android.CmnLibrary.ChannelListener;
import oscilloscope.android.CmnLibrary.MeasureCursor;
import oscilloscope.android.CmnLibrary.WaveformTrace;
import oscilloscope.android.SharedLibrary.ColorPaint;

/**
 * Holds four measurement lines: t1/t2 are vertical and red, V1/V2 are horizontal and blue. While
 * enabled, moving a line re-renders through the state's measure.
 */
public class WaveformLayout {
	Oscilloscope oscilloscope;
	/**
	 * Gates every redraw here and in the message handler; it stays false until setEnabled(true).
	 */
	protected boolean enabled = false;
	private ChannelListener[] listeners;
	private WaveformTrace transform;
	private Paint gridPaintPrimary;
	private Paint gridPaintSecondary;
	private ColorPaint textPaint;

	/**
	 * Indices 0 and 1 are the time cursors t1 and t2, and 2 and 3 are the voltage cursors V1 and
	 * V2; layoutTraces and the rect getters rely on this order.
	 */
	public MeasureCursor[] traces;

	private RectF topRect, bottomRect;
	
	public final Handler handler = new WaveformMessageHandler(this);		
	
	public WaveformLayout(Oscilloscope scope) {
		oscilloscope = scope;
		traces = new MeasureCursor[4];
		listeners = new ChannelListener[2];
		transform = new WaveformTrace();
		
		listeners[0] = new TimeCursorListener(this);
		listeners[1] = new VoltCursorListener(this);
		
		String label;
		for (int i = 0; i < traces.length; i++) {
			label = "";
			switch (i) {
			case 0:
				label = "t1"; break;
			case 1:
				label = "t2"; break;
			case 2:
				label = "V1"; break;
			case 3:
				label = "V2"; break;
			}
			// Each cursor gets a new paint so it keeps its own colour: red for the time cursors
			// and blue for the voltage cursors. The field ends up holding the last one.
			textPaint = new ColorPaint();
			textPaint.setColor((i < 2) ? 0xffff0000 : 0xff007fff);
			textPaint.setTextSize(22);
			traces[i] = new MeasureCursor(textPaint, label);
			traces[i].setListener(listeners[(i < 2) ? 0 : 1]);
		}
		
		gridPaintPrimary = new Paint();
		gridPaintSecondary = new Paint();
		gridPaintPrimary.setColor(0xffffffff);
		gridPaintSecondary.setColor(0xffffffff);
		// Both grid paints are white at alpha 20 of 255, a faint overlay.
		gridPaintPrimary.setAlpha(20);
		gridPaintSecondary.setAlpha(20);
		
		topRect = new RectF();
		bottomRect = new RectF();
	}
	
	public final MeasureCursor getTrace(int id) {
		// Ids from 4 upward return null.
		if (id < traces.length) {
			return traces[id];
		}
		
		return null;
	}
	
	public final void layoutTraces(float canvasWidth, float canvasHeight) {
		// Each cursor sits a quarter in from an edge. For an 800 by 480 canvas, t1 is at x=200, t2
		// at x=600, V1 at y=120 and V2 at y=360.
		float widthThreshold = canvasWidth / 4.0f,
			heightThreshold = canvasHeight / 4.0f;
		float[][] rects = new float[][] {
			new float[] { widthThreshold, 0, widthThreshold, canvasHeight },
			new float[] { canvasWidth - widthThreshold, 0, canvasWidth - widthThreshold, canvasHeight },
			new float[] { 0, heightThreshold, canvasWidth, heightThreshold },
			new float[] { 0, canvasHeight - heightThreshold, canvasWidth, canvasHeight - heightThreshold }
		};

		for (int i = 0; i < rects.length; i++) {
			traces[i].setLine(rects[i]);
			// Voltage cursors take their y from the line's start point, and time cursors their x.
			if (i > 1) {
				traces[i].setPositionY(rects[i][1]);
			} else {
				traces[i].setPositionX(rects[i][0]);
			}
		}
		
		if (enabled) {
			oscilloscope.state.measure.drawTrace(traces, oscilloscope.timeTrigger, oscilloscope.displayRect.left, oscilloscope.displayRect.top);
			oscilloscope.refreshMeasureInfo();
		}
	}
	
	public final void setEnabled(boolean newState) {
		enabled = newState;
		if (newState) {
			// Enabling draws at once with the measureHelper's cursors and refreshes the info;
			// disabling only clears the flag.
			oscilloscope.state.measure.drawTrace(oscilloscope.measureHelper.traces, oscilloscope.timeTrigger, oscilloscope.displayRect.left, oscilloscope.displayRect.top);
			oscilloscope.refreshMeasureInfo();
		}
	}
	
	public final boolean isEnabled() {
		return enabled;
	}
	
	public final RectF getTopRect() {
		// Spans from t1's start point to t2's end point, the area between the two time cursors;
		// the same RectF is reused on every call, so callers should not keep it.
		topRect.set(traces[0].getLine()[0], traces[0].getLine()[1], traces[1].getLine()[2], traces[1].getLine()[3]);
		return topRect;
	}
	
	public final RectF getBottomRect() {
		// Spans from V1's start point to V2's end point, the band between the voltage cursors,
		// reusing one RectF.
		bottomRect.set(traces[2].getLine()[0], traces[2].getLine()[1], traces[3].getLine()[2], traces[3].getLine()[3]);
		return bottomRect;
	}

	public final Paint getGridPaintPrimary() {
		return gridPaintPrimary;
	}

	public final Paint getGridPaintSecondary() {
		return gridPaintSecondary;
	}
}
