/*
 * Hands every click to the drawer's positionPanel(true), whatever view was clicked.
 */
package oscilloscope.android.SharedLibrary;

import android.view.View;

/**
 * The dock toggle of a CustomSlidingDrawer: each click puts the panel back in its docked place.
 */
public class DrawerToggleListener implements View.OnClickListener {
	private final CustomSlidingDrawer drawer;

	public DrawerToggleListener(CustomSlidingDrawer drawer) {
		this.drawer = drawer;
	}

	@Override
	public void onClick(View view) {
		drawer.positionPanel(true);
	}
}
