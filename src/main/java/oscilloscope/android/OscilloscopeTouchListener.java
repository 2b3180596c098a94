/*
 * Each touch cancels any pending message 38 on the UI handler and queues a new one 4.5 s later.
 * The message therefore fires only after 4.5 s without touches. Returning false leaves the event
 * to other handlers.
 */
package oscilloscope.android;

import android.view.MotionEvent;
import android.view.View;

/**
 * Reschedules a delayed UI message whenever the view is touched
 *
 */
final class OscilloscopeTouchListener implements View.OnTouchListener {
	private Oscilloscope oscilloscope;
	
	OscilloscopeTouchListener(Oscilloscope oscilloscope) {
		this.oscilloscope = oscilloscope;
	}
	
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		oscilloscope.uiHandler.removeMessages(38);
		oscilloscope.uiHandler.sendMessageDelayed(oscilloscope.uiHandler.obtainMessage(38,
				0, 0), 4500L);
		
		return false;
	}
}
