/*
 * Cancel action of the custom-value dialog: it reselects in the spinner the value the source
 * currently stores under the spinner's tag, so the "custom" entry does not stay selected.
 */
package oscilloscope.android;

import android.content.DialogInterface;

final class CustomCancelListener implements DialogInterface.OnClickListener {
    private SpinnerSelectionListener owner;

    CustomCancelListener(SpinnerSelectionListener listener) {
        this.owner = listener;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        Oscilloscope.selectSpinnerItem(this.owner.scope, this.owner.spinner, this.owner.settings, this.owner.store.getSource().idToIndex.get((String) this.owner.spinner.getTag()));
    }
}
