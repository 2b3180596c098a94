package oscilloscope.android;

final class MeasureInfoWidthRunnable implements Runnable {
	private MeasureInfoListAdapter adapter;
	
	MeasureInfoWidthRunnable(MeasureInfoListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void run() {
		// The measured width is applied before the measurement drawer is deactivated.
		adapter.oscilloscope.measureInfoDrawer.setPanelWidth(adapter.oscilloscope.measureInfoWidth);
		adapter.oscilloscope.measureInfoDrawer.positionPanel(false);
	}
}
