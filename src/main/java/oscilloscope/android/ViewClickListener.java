package oscilloscope.android;

import android.view.View;

final class ViewClickListener implements View.OnClickListener {
    private Oscilloscope scope;

    ViewClickListener(Oscilloscope oscilloscope) {
        this.scope = oscilloscope;
    }

    public final void onClick(View view) {
        // Forwards the click with its view unchanged.
        this.scope.onChannelVoltClick(view);
    }
}
