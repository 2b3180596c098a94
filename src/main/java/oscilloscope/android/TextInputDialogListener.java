/*
 * On a dialog click, reads the input field's current text and sends it to the UI handler as the
 * object of message 16, with both int arguments zero.
 */
package oscilloscope.android;

import android.content.DialogInterface;
import android.widget.EditText;

final class TextInputDialogListener implements DialogInterface.OnClickListener {
	private Oscilloscope oscilloscope;
	private EditText input;
	
	TextInputDialogListener(Oscilloscope oscilloscope, EditText input) {
		this.oscilloscope = oscilloscope;
		this.input = input;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		oscilloscope.uiHandler.obtainMessage(16, 0, 0, input.getText().toString()).sendToTarget();
	}
}
