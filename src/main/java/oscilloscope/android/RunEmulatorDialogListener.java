/*
 * On a dialog click, switches the data provider to mode 2 and shows the demo_blank image as the
 * data source icon.
 */
package oscilloscope.android;

import android.content.DialogInterface;

final class RunEmulatorDialogListener implements DialogInterface.OnClickListener {
	private Oscilloscope oscilloscope;
	
	RunEmulatorDialogListener(Oscilloscope oscilloscope) {
		this.oscilloscope = oscilloscope;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		oscilloscope.dataProvider.setMode(2);
		oscilloscope.dataSourceIcon.setImageResource(R.drawable.demo_blank);
	}
}
