/*
 * Turns press-and-hold into repeated clicks. ACTION_DOWN clicks at once and schedules the repeat
 * runnable on the main looper, which clicks and reschedules itself while a view is held. Up or
 * cancel clears the held view and removes the pending runnable, which ends the chain.
 */
package oscilloscope.android.SharedLibrary;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Clicks on press, then again after initialDelay ms and every interval ms while the view is held.
 */
public class RepeatTouchListener implements View.OnTouchListener {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final int initialDelay;
	private final int interval;
	private final View.OnClickListener clickListener;
	/**
	 * Non-null only between down and up or cancel. The runnable stops its chain as soon as this is
	 * null.
	 */
	private View pressed;

	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			if (pressed != null) {
				clickListener.onClick(pressed);
				handler.postDelayed(this, interval);
			}
		}
	};

	public RepeatTouchListener(int initialDelay, int interval, View.OnClickListener clickListener) {
		this.initialDelay = initialDelay;
		this.interval = interval;
		this.clickListener = clickListener;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			pressed = view;
			view.setPressed(true);
			clickListener.onClick(view);
			// Removing first means a second down before an up never leaves two repeat chains
			// running.
			handler.removeCallbacks(repeat);
			handler.postDelayed(repeat, initialDelay);
			// Consuming the down is what makes this listener receive the later up or cancel.
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			view.setPressed(false);
			pressed = null;
			handler.removeCallbacks(repeat);
			return true;
		default:
			// Moves and other actions are not consumed and leave the repetition running.
			return false;
		}
	}
}
