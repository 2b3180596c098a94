package oscilloscope.android;

import android.view.View;
import android.widget.PopupWindow;

/**
 * Handles the close button click on a popup.
 */
final class DismissPopupClickListener implements View.OnClickListener {
    /** Reference to the application class object */
    private Oscilloscope scope;
    /** Reference to the owning popup dialog */
    private PopupWindow popup;

    /**
     * Establishes reference to the main outer class parent object
     * @param scope
     * @param popup
     */
    DismissPopupClickListener(Oscilloscope scope, PopupWindow popup) {
        this.scope = scope;
        this.popup = popup;
    }

    /** Dismisses the popup dialog and triggers the renderer update */
    @Override
    public final void onClick(View v) {
        popup.dismiss();
        // Nothing is committed here. The dirty flag only makes the renderer redraw.
        scope.state.isReady = true;
    }
}
