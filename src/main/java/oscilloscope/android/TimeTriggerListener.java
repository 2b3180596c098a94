/*
 * When a channel's data is cleared, message 10 is scheduled on the screen's UI handler, and a
 * burst of clears is merged into one. Message 0 goes to the measure helper's handler on every
 * call.
 */
package oscilloscope.android;

import oscilloscope.android.CmnLibrary.ChannelListener;

final class TimeTriggerListener extends ChannelListener {
    private Oscilloscope scope;

    TimeTriggerListener(Oscilloscope oscilloscope) {
        this.scope = oscilloscope;
    }

    @Override
    public final void onDataCleared() {
        // Keeps at most one pending message 10, sent after 50 ms. Message 0 to the helper is sent
        // every time.
        if (!this.scope.uiHandler.hasMessages(10)) {
            // Example: three clears 10 ms apart produce one message 10, delivered 50 ms after the
            // first, because hasMessages stays true until then.
            this.scope.uiHandler.sendMessageDelayed(this.scope.uiHandler.obtainMessage(10, 0, 0), 50);
        }
        this.scope.measureHelper.handler.sendEmptyMessage(0);
    }
}
