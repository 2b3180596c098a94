/*
 * Dialog button handler that cancels the dialog. Unless the scope's state is paused, it first
 * stops the data provider's thread.
 */
package oscilloscope.android;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    private Oscilloscope scope;

    DismissClickListener(Oscilloscope oscilloscope) {
        this.scope = oscilloscope;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        if (!this.scope.state.isPaused) {
            this.scope.dataProvider.stopThread();
        }
        dialogInterface.cancel();
    }
}
