/*
 * Removes the given trace from the shared annotation list when its button is clicked, closes the
 * popup and sets the ready flag so the renderer redraws without the trace.
 */
package oscilloscope.android;

import android.view.View;
import android.widget.PopupWindow;

import oscilloscope.android.CmnLibrary.render.TraceRenderer;

/**
 * Removes a trace from the display and dismisses its popup.
 */
final class RemoveTraceClickListener implements View.OnClickListener {

    private Oscilloscope scope;
    private TraceRenderer trace;
    private PopupWindow popup;

    RemoveTraceClickListener(Oscilloscope scope, TraceRenderer trace, PopupWindow popup) {
        this.scope = scope;
        this.trace = trace;
        this.popup = popup;
    }

    @Override
    public final void onClick(View v) {
        scope.state.annotations.remove(trace);
        popup.dismiss();
        // Set after the removal so the next redraw sees the list without the trace.
        scope.state.isReady = true; 
    }
}
