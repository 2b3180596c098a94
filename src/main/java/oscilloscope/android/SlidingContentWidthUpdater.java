/*
 * Sets the right drawer's layout width to the measured widths of the sliding content and its
 * handle added together; it must run after layout has measured both views.
 */
package oscilloscope.android;

final class SlidingContentWidthUpdater implements Runnable {
	private Oscilloscope oscilloscope;
	
	SlidingContentWidthUpdater(Oscilloscope oscilloscope) {
		this.oscilloscope = oscilloscope;
	}

	@Override
	public final void run() { 
		oscilloscope.rightDrawer.getLayoutParams().width =
				oscilloscope.findViewById(R.id.sliding_content2).getMeasuredWidth() +
				oscilloscope.findViewById(R.id.sliding_handle).getMeasuredWidth();
	}
}
