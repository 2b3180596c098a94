/*
 * Stores the selected spinner position as an index string under the spinner's tag in the renderer
 * source's idToIndex map. It then re-initializes the source through decode.
 */
package oscilloscope.android;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import oscilloscope.android.CmnLibrary.render.TraceRenderer;

final class IndexSpinnerListener implements AdapterView.OnItemSelectedListener {
    private Oscilloscope scope;
    /**
     * When true, position 0 is an extra leading entry, so each position maps to the index one
     * below it.
     */
    private boolean reversed;
    private TraceRenderer store;
    private Spinner spinner;

    IndexSpinnerListener(Oscilloscope oscilloscope, boolean z, TraceRenderer renderer, Spinner spinner) {
        this.scope = oscilloscope;
        this.reversed = z;
        this.store = renderer;
        this.spinner = spinner;
    }

    public final void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        int i2;
        if (this.reversed) {
            // Example: with reversed set, position 0 gives "-1" and position 3 gives "2".
            i2 = i - 1;
        } else {
            i2 = i;
        }
        String valueOf = String.valueOf(i2);
        // Writes and re-initializes only on a real change. A value the source rejects is taken
        // back, and the spinner shows the old one again.
        if (!this.store.getSource().idToIndex.get((String) this.spinner.getTag()).equals(valueOf)) {
            String old = this.store.getSource().idToIndex.put((String) this.spinner.getTag(), valueOf);
            try {
                this.store.getSource().decode();
            } catch (Exception e) {
                this.store.getSource().idToIndex.put((String) this.spinner.getTag(), old);
                // Adds the same offset back, so with reversed set an old value of "2" selects
                // position 3.
                this.spinner.setSelection(Integer.parseInt(old) + (this.reversed ? 1 : 0));
            }
        }
    }

    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
