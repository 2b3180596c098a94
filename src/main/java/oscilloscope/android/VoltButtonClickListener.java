/*
 * Adapts Oscilloscope.onChannelVoltClick to View.OnClickListener, so any view holding this
 * listener calls it with itself.
 */
package oscilloscope.android;

import android.view.View;

final class VoltButtonClickListener implements View.OnClickListener {
    private Oscilloscope scope;

    VoltButtonClickListener(Oscilloscope oscilloscope) {
        this.scope = oscilloscope;
    }

    public final void onClick(View view) {
        // Forwards the click with its view unchanged.
        this.scope.onChannelVoltClick(view);
    }
}
