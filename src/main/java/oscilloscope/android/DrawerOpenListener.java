/*
 * Makes the info drawer's handle fully transparent while the drawer is open; closing restores
 * alpha 0.8.
 */
package oscilloscope.android;

import android.widget.SlidingDrawer;

final class DrawerOpenListener implements SlidingDrawer.OnDrawerOpenListener {
	private Oscilloscope oscilloscope;
	
	DrawerOpenListener(Oscilloscope oscilloscope) {
		this.oscilloscope = oscilloscope;
	}
	
	@Override
	public final void onDrawerOpened() {
		oscilloscope.sigInfoDrawer.getHandle().setAlpha(0);
	}
}
