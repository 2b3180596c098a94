/*
 * Adapts Oscilloscope.onTimeButtonClick to View.OnClickListener, so any view holding this listener
 * calls it with itself.
 */
package oscilloscope.android;

import android.view.View;

final class TimeButtonClickListener implements View.OnClickListener {
    private Oscilloscope scope;

    TimeButtonClickListener(Oscilloscope oscilloscope) {
        this.scope = oscilloscope;
    }

    public final void onClick(View view) {
        // Forwards the click with its view unchanged.
        this.scope.onTimeButtonClick(view);
    }
}
