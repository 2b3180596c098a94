/*
 * Maps NumberPicker indices to fractional values for PickerOpenListener. Index i stands for i plus
 * the integer offset plus a fixed fraction, and format shows that value with two decimals.
 */
package oscilloscope.android;

import android.widget.NumberPicker;

final class RangeFormatter implements NumberPicker.Formatter {
    private PickerOpenListener owner;
    private int offset;
    private float fraction;

    RangeFormatter(PickerOpenListener listener, int offset, float fraction) {
        this.owner = listener;
        this.offset = offset;
        this.fraction = fraction;
    }

    public final String format(int i) {
        return String.valueOf(String.format("%.2f", new Object[]{Float.valueOf(valueAt(i))}));
    }

    /** The value that index i stands for. */
    final float valueAt(int i) {
        return (((float) i) + ((float) this.offset)) + this.fraction;
    }
}
