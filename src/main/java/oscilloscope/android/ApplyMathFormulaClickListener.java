package oscilloscope.android;

import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;

import oscilloscope.android.CmnLibrary.WaveformTrace;

/**
 * Handles the Apply result button on the math formula popup.
 */
final class ApplyMathFormulaClickListener implements View.OnClickListener {
    /** Reference to the application class object */
    private Oscilloscope scope;
    /** Dialog elements */
    private TableLayout table;
    private PopupWindow popup;

    /**
     * Establishes reference to the main outer class parent object
     * 
     * @param scope
     * @param table
     * @param popup
     */
    ApplyMathFormulaClickListener(Oscilloscope scope, TableLayout table, PopupWindow popup) {
        this.scope = scope;
        this.table = table;
        this.popup = popup;
    }

    /** Triggers the updates and dismisses the dialog */
    @Override
    public final void onClick(View v) {
        TextView formula;
        CheckBox active;

        // go through table cells to pick up the values
        String formulaValue;
        // Each tagged row's tag must be a WaveformTrace.
        for (int idx = 0; idx < table.getChildCount(); ++idx) {
            View child = table.getChildAt(idx);
            // skip rows without an attached trace
            if (child.getTag() == null) continue;
            
            formula = (TextView) child.findViewById(R.id.math_formula_tv);
            // trim the string so we don't have accidental spaces in it
            formulaValue = String.valueOf(formula.getText()).trim();
            
            // A trace is enabled only if its box is checked and the trimmed formula is non-empty.
            // The label is set to the trimmed text even when it is empty.
            active = (CheckBox) child.findViewById(R.id.math_active_cb);
            
            ((WaveformTrace) child.getTag()).mathActive = active.isChecked() && !formulaValue.isEmpty();
            ((WaveformTrace) child.getTag()).label = formulaValue;
        }

        // store changes and trigger renderer update
        scope.state.refreshChannelList();
        // State is committed before the popup closes and the redraw is requested.
        popup.dismiss();
        scope.state.isReady = true;
    }
}
