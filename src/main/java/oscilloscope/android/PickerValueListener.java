package oscilloscope.android;

import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

final class PickerValueListener implements NumberPicker.OnValueChangeListener {
    private PickerOpenListener owner;
    private View view;

    PickerValueListener(PickerOpenListener listener, View v) {
        this.owner = listener;
        this.view = v;
    }

    /**
     * Stores the value i2 stands for: i2 itself, or in fractional mode the value the formatter
     * shows for it. The source is written and re-initialized only when the value differs; a value
     * the source rejects is taken back.
     */
    public final void onValueChange(NumberPicker numberPicker, int i, int i2) {
        String valueOf = this.owner.formatter == null ? String.valueOf(i2) : String.valueOf(this.owner.formatter.valueAt(i2));
        if (!this.owner.store.getSource().idToIndex.get((String) this.owner.picker.getTag()).equals(valueOf)) {
            String old = this.owner.store.getSource().idToIndex.put((String) this.owner.picker.getTag(), valueOf);
            ((TextView) this.view).setText(valueOf);
            try {
                this.owner.store.getSource().decode();
            } catch (Exception e) {
                this.owner.store.getSource().idToIndex.put((String) this.owner.picker.getTag(), old);
                ((TextView) this.view).setText(old);
            }
        }
    }
}
