/*
 * Handles a selection in a setting's spinner by storing the chosen text under the spinner's tag in
 * the renderer source's idToIndex map. It then re-initializes the source with decode. Choosing the
 * "custom" entry instead opens a dialog with a numeric text field. That dialog's OK and cancel
 * listeners read this object's fields to add the typed value to the items or to reselect the
 * stored one.
 */
package oscilloscope.android;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.HashMap;
import java.util.List;

import oscilloscope.android.CmnLibrary.render.TraceRenderer;

final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    final Oscilloscope scope;
    /**
     * CustomOkListener inserts custom values into this list, then rebuilds the settings' "values"
     * array from it and notifies the adapter.
     */
    final List items;
    final HashMap settings;
    final ArrayAdapter adapter;
    final TraceRenderer store;
    final Spinner spinner;

    SpinnerSelectionListener(Oscilloscope oscopeActivity, List list, HashMap hashMap, ArrayAdapter arrayAdapter, TraceRenderer renderer, Spinner spinner) {
        this.scope = oscopeActivity;
        this.items = list;
        this.settings = hashMap;
        this.adapter = arrayAdapter;
        this.store = renderer;
        this.spinner = spinner;
    }

    public final void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        if (adapterView.getItemAtPosition(i).toString().equals("custom")) {
            EditText editText = new EditText(this.scope);
            // Input type 2 is the number class, so the field takes digits.
            editText.setInputType(2);
            // The position i is passed so that an accepted value lands where "custom" was.
            new AlertDialog.Builder(this.scope).setMessage("Enter your value here").setView(editText).setPositiveButton("OK", new CustomOkListener(this, editText, i)).setNegativeButton("Cancel", new CustomCancelListener(this)).show();
        } else {
            String obj = adapterView.getItemAtPosition(i).toString();
            // Re-selecting the stored value does nothing, which avoids a needless re-initialize.
            // A value the source rejects is taken back, and the spinner shows the old one again.
            if (!this.store.getSource().idToIndex.get((String) this.spinner.getTag()).equals(obj)) {
                String old = this.store.getSource().idToIndex.put((String) this.spinner.getTag(), obj);
                try {
                    this.store.getSource().decode();
                } catch (Exception e) {
                    this.store.getSource().idToIndex.put((String) this.spinner.getTag(), old);
                    Oscilloscope.selectSpinnerItem(this.scope, this.spinner, this.settings, old);
                }
            }
        }
    }

    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
