/*
 * Adapter that shows each spinner row as a swatch in the paint color of one channel of the
 * renderer's source. Both the closed view and the drop-down rows are built by bindView. When the
 * enabled flag is set, row 0 is an extra entry shown as "-" and row i shows channel i - 1;
 * otherwise row i shows channel i.
 */
package oscilloscope.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import oscilloscope.android.CmnLibrary.render.TraceRenderer;
import oscilloscope.android.SharedLibrary.ColorPaint;

final class ColorSpinnerAdapter extends ArrayAdapter<String> {
    private Oscilloscope scope;
    /**
     * When true, position 0 is a blank entry and every channel position moves down by one.
     */
    private boolean enabled;
    private TraceRenderer store;

    ColorSpinnerAdapter(Oscilloscope oscilloscope, Context context, int i, List<String> list, boolean z, TraceRenderer renderer) {
        super(context, 0, list);
        this.scope = oscilloscope;
        this.enabled = z;
        this.store = renderer;
    }

    public final View getDropDownView(int i, View view, ViewGroup viewGroup) {
        return bindView(i, view, viewGroup);
    }

    public final View getView(int i, View view, ViewGroup viewGroup) {
        return bindView(i, view, viewGroup);
    }

    private View bindView(int i, View view, ViewGroup viewGroup) {
        // Reuses a recycled row when the list supplies one and inflates a new row only otherwise.
        if (view == null) {
            view = ((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(R.layout.spinner_color_item, viewGroup, false);
        }
        TextView textView = (TextView) view.findViewById(R.id.spinner_color_item_id);
        if (this.enabled) {
            if (i == 0) {
                textView.setText("-");
                textView.setBackgroundColor(0);
            } else {
                textView.setBackgroundColor(((ColorPaint) this.store.getSource().getChannels()[i - 1].paint).getColor());
                textView.setText("");
            }
        } else {
            textView.setBackgroundColor(((ColorPaint) this.store.getSource().getChannels()[i].paint).getColor());
        }
        return view;
    }
}
