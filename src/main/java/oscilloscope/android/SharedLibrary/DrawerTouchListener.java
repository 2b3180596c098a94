/*
 * Stops the drawer from intercepting touches from the first event until up or cancel, then lets it
 * intercept again. Returning false leaves every event to the list itself.
 */
package oscilloscope.android.SharedLibrary;

import android.view.MotionEvent;
import android.view.View;

/**
 * Set on a list inside a CustomSlidingDrawer: while the list is touched, the drawer does not take
 * the gesture, so the list scrolls instead of the drawer closing.
 */
public class DrawerTouchListener implements View.OnTouchListener {
	private final CustomSlidingDrawer drawer;

	public DrawerTouchListener(CustomSlidingDrawer drawer, View parent) {
		this.drawer = drawer;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Every event other than up and cancel renews the request, moves included, so the block
		// lasts the whole gesture.
		drawer.requestDisallowInterceptTouchEvent(event.getActionMasked() != MotionEvent.ACTION_UP
				&& event.getActionMasked() != MotionEvent.ACTION_CANCEL);
		return false;
	}
}
