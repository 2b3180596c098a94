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
     * Stores the raw index i2, not the formatted text. The source is written and re-initialized
     * only when the value differs, and initialize failures are ignored.
     */
    public final void onValueChange(NumberPicker numberPicker, int i, int i2) {
        String valueOf = String.valueOf(i2);
        if (!this.owner.store.getSource().idToIndex.get((String) this.owner.picker.getTag()).equals(valueOf)) {
            this.owner.store.getSource().idToIndex.put((String) this.owner.picker.getTag(), valueOf);
            ((TextView) this.view).setText(valueOf);
            try {
                this.owner.store.getSource().decode();
            } catch (Exception e) {
            }
        }
    }
}
