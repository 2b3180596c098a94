package oscilloscope.android;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Handles double taps and long presses on the oscilloscope view by posting messages to the UI handler
 *
 */
final class OscilloscopeGestureListener extends GestureDetector.SimpleOnGestureListener {
	private OscilloscopeView view;
	
	private OscilloscopeGestureListener(OscilloscopeView view) {
		this.view = view;
	}
	
	// Constructor used by the owning view
	OscilloscopeGestureListener(OscilloscopeView view, byte tag) {
		this(view);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true claims the gesture from its start; otherwise GestureDetector does not
		// report the later double tap or long press.
		return true;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// Trigger dragging is checked before cursor dragging, and message 40 is posted only when
		// neither is active.
		if (view.draggingTrigger) {
			view.activity.uiHandler.obtainMessage(19).sendToTarget();
		} else if (view.draggingCursor) {
			view.activity.uiHandler.obtainMessage(21).sendToTarget();
		} else {
			view.activity.uiHandler.obtainMessage(40).sendToTarget();
		}
		return true;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
		// -1 means no trace is dragged. The dragged index is mapped through channelOrder before it
		// is posted.
		if (view.dragTrace != -1) {
			view.activity.uiHandler.obtainMessage(25,
					view.activity.state.channelOrder[view.dragTrace], 0, null).sendToTarget();
		}
		
		super.onLongPress(e);
	}
}
