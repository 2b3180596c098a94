/*
 * Picker listener that, when a channel is selected, sets that channel's buffer count to the new
 * value. It also restarts the 4.5-second delayed message 38 and sets the state's ready flag, which
 * RenderThread waits on. With no channel selected (-1), it does nothing.
 */
package oscilloscope.android;

import android.widget.NumberPicker;

final class PickerUpdateListener implements NumberPicker.OnValueChangeListener {
    private Oscilloscope scope;

    PickerUpdateListener(Oscilloscope oscopeActivity) {
        this.scope = oscopeActivity;
    }

    public final void onValueChange(NumberPicker numberPicker, int i, int i2) {
        if (this.scope.state.selectedChannel != -1) {
            this.scope.channels[this.scope.state.selectedChannel].setBufferCount(i2);
            this.scope.uiHandler.removeMessages(38);
            this.scope.uiHandler.sendMessageDelayed(this.scope.uiHandler.obtainMessage(38, 0, 0), 4500);
            this.scope.state.isReady = true;
        }
    }
}
