/*
 * OK action of the custom-value dialog opened by SpinnerSelectionListener: it adds the typed text
 * to the spinner items, stores it under the spinner's tag and re-initializes the source.
 */
package oscilloscope.android;

import android.content.DialogInterface;
import android.widget.EditText;

final class CustomOkListener implements DialogInterface.OnClickListener {
    private SpinnerSelectionListener owner;
    private EditText input;
    private int index;

    CustomOkListener(SpinnerSelectionListener listener, EditText editText, int i) {
        this.owner = listener;
        this.input = editText;
        this.index = i;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        String obj = this.input.getText().toString();
        // Empty input adds nothing and falls through to the reselect at the end.
        if (!obj.isEmpty()) {
            // Inserted at the position of the "custom" entry, which pushes that entry down by one.
            // The settings' "values" array is then rebuilt from the list so both stay in step.
            this.owner.items.add(this.index, obj);
            this.owner.settings.put("values", this.owner.items.toArray(new String[1]));
            this.owner.adapter.notifyDataSetChanged();
            String old = this.owner.store.getSource().idToIndex.put((String) this.owner.spinner.getTag(), obj);
            try {
                this.owner.store.getSource().decode();
                return;
            } catch (Exception e) {
                // A value the source rejects is taken back, and the revert below shows the old one.
                this.owner.store.getSource().idToIndex.put((String) this.owner.spinner.getTag(), old);
            }
        }
        Oscilloscope.selectSpinnerItem(this.owner.scope, this.owner.spinner, this.owner.settings, this.owner.store.getSource().idToIndex.get((String) this.owner.spinner.getTag()));
    }
}
