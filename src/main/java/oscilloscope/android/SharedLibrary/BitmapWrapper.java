package oscilloscope.android.SharedLibrary;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import oscilloscope.android.CmnLibrary.Probe;

/**
 * A trace marker bitmap. update() (polarity flipped) mirrors it upside down.
 */
public class BitmapWrapper implements Probe {
	private Bitmap bitmap;

	public BitmapWrapper(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	public void update() {
		Matrix flip = new Matrix();
		flip.preScale(1, -1);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), flip, false);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}
}
