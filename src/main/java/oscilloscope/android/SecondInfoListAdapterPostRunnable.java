package oscilloscope.android;

final class SecondInfoListAdapterPostRunnable implements Runnable {
	private SecondInfoListAdapter adapter;
	
	SecondInfoListAdapterPostRunnable(SecondInfoListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void run() {
		// The measured width is applied before the measurement drawer is deactivated.
		adapter.oscilloscope.measureInfoDrawer.setPanelWidth(adapter.oscilloscope.channelWidth);
		adapter.oscilloscope.measureInfoDrawer.positionPanel(false);
	}
}
