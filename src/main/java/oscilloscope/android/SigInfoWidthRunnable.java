/*
 * Posted by SigInfoListAdapter. It applies the stored sigInfoWidth to the info drawer, then calls
 * positionPanel(false) on it, in that order.
 */
package oscilloscope.android;

final class SigInfoWidthRunnable implements Runnable {
	private SigInfoListAdapter adapter;
	
	SigInfoWidthRunnable(SigInfoListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void run() {
		// The measured width is applied before the drawer is deactivated.
		adapter.oscilloscope.sigInfoDrawer.setPanelWidth(adapter.oscilloscope.sigInfoWidth);
		adapter.oscilloscope.sigInfoDrawer.positionPanel(false);
	}
}
