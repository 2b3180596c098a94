package oscilloscope.android;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Handles long presses on the view by posting the selected trace to the UI handler
 *
 */
final class Oscilloscope2GestureListener extends GestureDetector.SimpleOnGestureListener {
	private OscilloscopeView2 view;
	
	private Oscilloscope2GestureListener(OscilloscopeView2 view) {
		this.view = view;
	}
	
	// Constructor used by the owning view
	Oscilloscope2GestureListener(OscilloscopeView2 view, byte tag) {
		this(view);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true is required for GestureDetector to go on to report the long press.
		return true;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// Double taps are consumed without posting anything.
		return true;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
		// The selection is cleared after posting, so a second long press does not post the same
		// trace again.
		if (view.selectedTrace != null) {
			view.scope.uiHandler.obtainMessage(41, 1, 0, view.selectedTrace).sendToTarget();
			view.selectedTrace = null;
		}
		super.onLongPress(e);
	}
}
