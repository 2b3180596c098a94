/*
 * Each horizontal position change of the channel queues message 0 on the layout's handler. The
 * re-render happens when that handler processes the message.
 */
package oscilloscope.android;

import oscilloscope.android.CmnLibrary.ChannelListener;

final class TimeCursorListener extends ChannelListener {
	private WaveformLayout layout;
	
	TimeCursorListener(WaveformLayout layout) {
		this.layout = layout;
	}
	
	@Override
	public final void onPositionXChanged() {
		// Message 0 makes the handler re-render using only the time and left offsets.
		layout.handler.sendEmptyMessage(0);
	}
}
