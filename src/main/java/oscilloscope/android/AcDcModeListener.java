/*
 * Turns a check on one of the per-channel AC or DC radio buttons into a stored preference and a
 * state refresh. Each button maps to a key naming channel 0, 1 or 2 and to an index into the
 * scope's AC/DC value table: 0 for AC buttons, 1 for DC buttons. The matching value is stored,
 * then refreshStateFor is called.
 */
package oscilloscope.android;

import android.widget.RadioGroup;

final class AcDcModeListener implements RadioGroup.OnCheckedChangeListener {
    private Oscilloscope scope;
    private int index;

    AcDcModeListener(Oscilloscope oscilloscope) {
        this.scope = oscilloscope;
        this.index = -1;
    }

    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        // While the scope's busy flag is set, checks are ignored, so nothing is stored or
        // refreshed.
        if (this.scope.busy) {
            return;
        }
        String key = "AC_DCMode";
        // Reset on every call, so an unknown button id leaves -1 and the store and refresh below
        // are skipped.
        this.index = -1;
        switch (i) {
            case R.id.ac_ch1_rbtn:
                key = "AC_DCMode" + "0";
                this.index = 0;
                break;
            case R.id.ac_ch2_rbtn:
                key = "AC_DCMode" + "1";
                this.index = 0;
                break;
            case R.id.ac_ch3_rbtn:
                key = "AC_DCMode" + "2";
                this.index = 0;
                break;
            default:
                switch (i) {
                    case R.id.dc_ch1_rbtn:
                        key = "AC_DCMode" + "0";
                        this.index = 1;
                        break;
                    case R.id.dc_ch2_rbtn:
                        key = "AC_DCMode" + "1";
                        this.index = 1;
                        break;
                    case R.id.dc_ch3_rbtn:
                        key = "AC_DCMode" + "2";
                        this.index = 1;
                        break;
                }
        }
        if (this.index != -1) {
            Oscilloscope.storeStringPref(this.scope, key, this.scope.acDcValues[this.index]);
            Oscilloscope.refreshStateFor(this.scope, true);
        }
    }
}
