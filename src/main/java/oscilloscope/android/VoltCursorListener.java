/*
 * Each vertical position change of the channel queues message 1 on the layout's handler. The
 * re-render happens when that handler processes the message.
 */
package oscilloscope.android;

import oscilloscope.android.CmnLibrary.ChannelListener;

final class VoltCursorListener extends ChannelListener {
	private WaveformLayout layout;
	
	VoltCursorListener(WaveformLayout layout) {
		this.layout = layout;
	}
	
	@Override
	public final void onPositionYChanged() {
		// Message 1 makes the handler re-render using only the top offset.
		layout.handler.sendEmptyMessage(1);
	}
}
