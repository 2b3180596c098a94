/*
 * Maps a check on the auto, normal or single trigger radio button to index 1, 0 or 2 in the
 * scope's trigger mode value table. It stores that value as the "trigger_mode" preference and
 * refreshes state. Checks are ignored while the scope is busy, and an unknown button id stores
 * nothing.
 */
package oscilloscope.android;

import android.widget.RadioGroup;

final class TriggerModeListener implements RadioGroup.OnCheckedChangeListener {
    private Oscilloscope scope;
    private int mode;

    TriggerModeListener(Oscilloscope oscilloscope) {
        this.scope = oscilloscope;
        this.mode = -1;
    }

    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        if (this.scope.busy) {
            return;
        }
        this.mode = -1;
        switch (i) {
            case R.id.trigger_mode_auto_rbtn:
                this.mode = 1;
                break;
            case R.id.trigger_mode_normal_rbtn:
                this.mode = 0;
                break;
            case R.id.trigger_mode_singl_rbtn:
                this.mode = 2;
                break;
        }
        if (this.mode != -1) {
            Oscilloscope.storeStringPref(this.scope, "trigger_mode", this.scope.triggerModeValues[this.mode]);
            Oscilloscope.refreshStateFor(this.scope, true);
        }
    }
}
