/*
 * Copies the toggle button's checked state to the trace's enabled flag on each click, then sets
 * the ready flag so the renderer redraws.
 */
package oscilloscope.android;

import android.view.View;
import android.widget.ToggleButton;

import oscilloscope.android.CmnLibrary.render.TraceRenderer;

/**
 * Enables or disables a trace according to its toggle button.
 */
final class ToggleTraceClickListener implements View.OnClickListener {

    private Oscilloscope scope;
    private TraceRenderer trace;
    private ToggleButton toggle;

    ToggleTraceClickListener(Oscilloscope scope, TraceRenderer trace, ToggleButton toggle) {
        this.scope = scope;
        this.trace = trace;
        this.toggle = toggle;
    }

    @Override
    public final void onClick(View v) {
        // Reads the stored toggle rather than the clicked view v.
        trace.setEnabled(toggle.isChecked());
        scope.state.isReady = true; 
    }
}
