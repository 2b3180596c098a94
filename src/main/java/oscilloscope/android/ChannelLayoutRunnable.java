/*
 * Defers a call to the oscilloscope's updateChannelLayout for one fixed channel index until the
 * runnable runs.
 */
package oscilloscope.android;

final class ChannelLayoutRunnable implements Runnable {
	private Oscilloscope oscilloscope;
	private int index;
	
	ChannelLayoutRunnable(Oscilloscope oscilloscope, int index) {
		this.oscilloscope = oscilloscope;
		this.index = index;
	}
	
	@Override
	public final void run() {
		oscilloscope.updateChannelLayout(index);
	}
}
