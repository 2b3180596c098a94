package oscilloscope.android;

import android.view.View;

final class SecondaryClickListener implements View.OnClickListener {
    private Oscilloscope scope;

    SecondaryClickListener(Oscilloscope oscilloscope) {
        this.scope = oscilloscope;
    }

    public final void onClick(View view) {
        // Forwards the click with its view unchanged.
        this.scope.onTimeButtonClick(view);
    }
}
