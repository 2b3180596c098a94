/*
 * Runs measurement updates for a WaveformLayout. Message 0 measures the time cursors, message 1
 * the voltage cursors, and any other code redraws all cursors; each is followed by an info
 * refresh. Messages that arrive while the layout is disabled are dropped.
 */
package oscilloscope.android;

import android.os.Handler;
import android.os.Message;

final class WaveformMessageHandler extends Handler {
	private WaveformLayout layout;
	
	WaveformMessageHandler(WaveformLayout layout) {
		this.layout = layout;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		if (layout.enabled) {
			switch (msg.what) {
			case 0:
				layout.oscilloscope.state.measure.measureTimeCursors(layout.traces, layout.oscilloscope.timeTrigger, layout.oscilloscope.displayRect.left);
				break;
			case 1:
				layout.oscilloscope.state.measure.measureVoltageCursors(layout.traces, layout.oscilloscope.displayRect.top);
				break;
			default:
				layout.oscilloscope.state.measure.drawTrace(layout.oscilloscope.measureHelper.traces, layout.oscilloscope.timeTrigger,
						layout.oscilloscope.displayRect.left, layout.oscilloscope.displayRect.top);
				break;
			}
			layout.oscilloscope.refreshMeasureInfo();
		}
	}
}
