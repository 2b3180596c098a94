/*
 * Derived pens copy all of this pen's settings through set(this) and then turn only the hue,
 * keeping saturation, value and alpha.
 */
package oscilloscope.android.SharedLibrary;

import android.graphics.Color;

import oscilloscope.android.CmnLibrary.Pen;

/**
 * The app's Pen: an Android Paint whose annotation pens share its style and step its hue.
 */
public class ColorPaint extends Pen {

	public ColorPaint() {
		super();
	}

	public ColorPaint(int color) {
		super();
		setColor(color);
	}

	/** Pen 0 keeps this colour; pen k turns the hue by k * 36 degrees. */
	@Override
	protected Pen derive(int index) {
		ColorPaint pen = new ColorPaint();
		pen.set(this);
		float[] hsv = new float[3];
		Color.colorToHSV(getColor(), hsv);
		// Example: a red pen (hue 0) at index 3 gets hue 108, and at index 10 the modulo wraps 360
		// back to hue 0.
		hsv[0] = (hsv[0] + index * 36) % 360;
		pen.setColor(Color.HSVToColor(Color.alpha(getColor()), hsv));
		return pen;
	}
}
