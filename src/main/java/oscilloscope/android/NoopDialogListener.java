/*
 * Dialog click callback whose body is empty, so a click on it triggers no action of its own.
 */
package oscilloscope.android;

import android.content.DialogInterface;

final class NoopDialogListener implements DialogInterface.OnClickListener {
	private Oscilloscope oscilloscope;
	
	NoopDialogListener(Oscilloscope oscilloscope) {
		this.oscilloscope = oscilloscope;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
