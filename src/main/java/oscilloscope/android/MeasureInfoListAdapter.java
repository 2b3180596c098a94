/*
 * Builds the measurement info rows with the oscilloscope's font size. For the first row it builds,
 * it also measures that row's text to fix the measurement drawer's width. The width is applied
 * later by a runnable posted to the drawer, and the measured flag stops any further measuring.
 */
package oscilloscope.android;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Adapter for the measurement info list; sizes its drawer to the width of the first shown item
 *
 */
final class MeasureInfoListAdapter extends ArrayAdapter<String> {
	final Oscilloscope oscilloscope;
	
	MeasureInfoListAdapter(Oscilloscope oscilloscope, Context context, int resource) {
		super(context, R.layout.info_list_view_item);
		this.oscilloscope = oscilloscope;
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		TextView label = (TextView) view.findViewById(R.id.info_text_view_id);
		label.setTextSize(oscilloscope.fontSize);
		
		if (!oscilloscope.measureInfoMeasured) {
			Paint paint = label.getPaint();
			String text = (String) label.getText() + "__";
			// The width is the text plus two underscores in pixels, plus 45 density-independent
			// pixels. For example, 100 px of text at density 2 gives 100 + 90 = 190.
			oscilloscope.measureInfoWidth = (int) (paint.measureText(text) + oscilloscope.displayMetrics.density * 45.0F);
			oscilloscope.measureInfoDrawer.post(new MeasureInfoWidthRunnable(this));
			oscilloscope.measureInfoMeasured = true;
		}
		
		return view;
	}
	
}
