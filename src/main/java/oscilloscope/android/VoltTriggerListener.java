/*
 * On each data update, message 11 is scheduled on the screen's UI handler 50 ms later, unless one
 * is already pending.
 */
package oscilloscope.android;

import oscilloscope.android.CmnLibrary.ChannelListener;

final class VoltTriggerListener extends ChannelListener {
    private Oscilloscope scope;

    VoltTriggerListener(Oscilloscope oscilloscope) {
        this.scope = oscilloscope;
    }

    @Override
    public final void onDataUpdated() {
        // Keeps at most one pending message 11, sent after 50 ms.
        if (!this.scope.uiHandler.hasMessages(11)) {
            // Example: updates every 5 ms yield about one message 11 per 50 ms rather than one per
            // update.
            this.scope.uiHandler.sendMessageDelayed(this.scope.uiHandler.obtainMessage(11, 0, 0), 50);
        }
    }
}
