/*
 * Picker listener that sets the scope's font size to the new value and recomputes font metrics. It
 * then drops any pending message 38 and queues a new one 4.5 seconds from now, and sets the
 * state's ready and drawing flags.
 */
package oscilloscope.android;

import android.widget.NumberPicker;

final class PickerRefreshListener implements NumberPicker.OnValueChangeListener {
    private Oscilloscope scope;

    PickerRefreshListener(Oscilloscope oscopeActivity) {
        this.scope = oscopeActivity;
    }

    public final void onValueChange(NumberPicker numberPicker, int i, int i2) {
        this.scope.fontSize = i2;
        this.scope.updateFontMetrics();
        this.scope.uiHandler.removeMessages(38);
        this.scope.uiHandler.sendMessageDelayed(this.scope.uiHandler.obtainMessage(38, 0, 0), 4500);
        this.scope.state.isReady = true;
        this.scope.state.drawing = true;
    }
}
