package oscilloscope.android;

final class InfoListAdapterPostRunnable implements Runnable {
	private InfoListAdapter adapter;
	
	InfoListAdapterPostRunnable(InfoListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void run() {
		// The measured width is applied before the drawer is deactivated.
		adapter.oscilloscope.sigInfoDrawer.setPanelWidth(adapter.oscilloscope.bitmapWidth);
		adapter.oscilloscope.sigInfoDrawer.positionPanel(false);
	}
}
