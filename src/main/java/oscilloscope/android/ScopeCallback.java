/*
 * Per-channel listener that forwards chart item events to the scope. Setting changes and resets
 * post message 13 with the channel to the UI handler and send message 2 to the measurement
 * helper's handler. Data updates queue a UI message whose code is the channel number and send
 * message 1, while clears send message 0. It also runs the label update on the UI thread and
 * decides whether a level voltage is allowed.
 */
package oscilloscope.android;

import oscilloscope.android.CmnLibrary.ChannelListener;
import oscilloscope.android.CmnLibrary.ChartItem;
import oscilloscope.android.CmnLibrary.WaveformTrace;
import oscilloscope.android.link.DeviceLink;

final class ScopeCallback extends ChannelListener {
    final Oscilloscope scope;

    ScopeCallback(Oscilloscope oscilloscope, ChartItem chartItem, int channel) {
        super(chartItem, channel);
        this.scope = oscilloscope;
    }

    @Override
    public final void onSettingsChanged() {
        this.scope.uiHandler.obtainMessage(13, this.channel, 0, null).sendToTarget();
        this.scope.measureHelper.handler.sendEmptyMessage(2);
    }

    @Override
    public final void onDataUpdated() {
        // The channel's message is queued with a 50 ms delay only when none is pending, so a burst
        // of updates collapses into one; render type 3 skips it.
        if (((WaveformTrace) this.item).renderType != 3 && !this.scope.uiHandler.hasMessages(this.channel)) {
            this.scope.uiHandler.sendMessageDelayed(this.scope.uiHandler.obtainMessage(this.channel, 0, 0), 50);
        }
        this.scope.measureHelper.handler.sendEmptyMessage(1);
    }

    @Override
    public final void onDataCleared() {
        this.scope.measureHelper.handler.sendEmptyMessage(0);
    }

    @Override
    public final void onChannelReset() {
        this.scope.measureHelper.handler.sendEmptyMessage(2);
        this.scope.uiHandler.obtainMessage(13, this.channel, 0, null).sendToTarget();
    }

    @Override
    public final void onUiRefreshNeeded() {
        this.scope.runOnUiThread(new ChannelLabelsRunnable(this));
    }

    @Override
    public final boolean isLevelAllowed(float voltage) {
        // The level is checked only for traces whose render type is not 3 while the provider is in
        // mode 0; every other case allows it.
        if (((WaveformTrace) this.item).renderType != 3 && this.scope.dataProvider.getMode() == 0) {
            // the level must map to a device code within 0..650
            int code = DeviceLink.calibrations[((WaveformTrace) this.item).channelIndex].computeLevel(this.scope.state.measure.voltsToPixels(this.scope.state.displayHeight - voltage), ((WaveformTrace) this.item).getIndex(false));
            return code >= 0 && code <= 650;
        }
        return true;
    }
}
