package oscilloscope.android;

import android.content.DialogInterface;

/**
 * Dialog callback that cancels the dialog and posts a delayed message to the UI handler
 *
 */
final class ReconnectDialogListener implements DialogInterface.OnClickListener {
	private Oscilloscope oscilloscope;
	
	ReconnectDialogListener(Oscilloscope oscilloscope) {
		this.oscilloscope = oscilloscope;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		// Message 1 is sent 210 ms after the dialog is cancelled, not immediately.
		oscilloscope.uiHandler.sendMessageDelayed(oscilloscope.uiHandler.obtainMessage(1, 0, 0), 210L);
	}
}
