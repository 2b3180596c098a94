/*
 * When the info drawer closes, its handle is made 80% opaque again, which undoes the full
 * transparency set on opening.
 */
package oscilloscope.android;

import android.widget.SlidingDrawer;

final class DrawerCloseListener implements SlidingDrawer.OnDrawerCloseListener {
	private Oscilloscope oscilloscope;
	
	DrawerCloseListener(Oscilloscope oscilloscope) {
		this.oscilloscope = oscilloscope;
	}
	
	@Override
	public final void onDrawerClosed() {
		oscilloscope.sigInfoDrawer.getHandle().setAlpha(0.8F);
	}

}
