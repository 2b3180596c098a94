/*
 * Copies the shared oscilloscope model into the on-screen controls: the trigger mode radio button,
 * AC or DC coupling for each channel, the trigger source checkboxes and the slope buttons. The
 * oscilloscope's busy flag is true for the whole update and false once it ends. It calls
 * findViewById and touches widgets, so it has to run on the UI thread.
 */
package oscilloscope.android;

import android.widget.CheckBox;
import android.widget.RadioButton;

import oscilloscope.android.CmnLibrary.OscState;

final class OscilloscopeSyncControlsRunnable implements Runnable {
	private Oscilloscope oscilloscope;
	
	OscilloscopeSyncControlsRunnable(Oscilloscope oscilloscope) {
		this.oscilloscope = oscilloscope;
	}
	
	@Override
	public final void run() {
		oscilloscope.busy = true;
		
		// Single mode is the fallback when the model is neither normal nor auto.
		int id = R.id.trigger_mode_singl_rbtn;
		if (OscState.model.isNormal()) {
			id = R.id.trigger_mode_normal_rbtn;
		} else if (OscState.model.isAuto()) {
			id = R.id.trigger_mode_auto_rbtn;
		}
		((RadioButton) oscilloscope.findViewById(id)).setChecked(true);
		
		int acId = -1, dcId = -1;
		for (int i = 0; i < oscilloscope.channels.length; i++) {
			switch (i) {
			case 0:
				acId = R.id.ac_ch1_rbtn; dcId = R.id.dc_ch1_rbtn;
				break;
			case 1:
				acId = R.id.ac_ch2_rbtn; dcId = R.id.dc_ch2_rbtn;
				break;
			case 2:
				acId = R.id.ac_ch3_rbtn; dcId = R.id.dc_ch3_rbtn;
				break;
			}

			// Channel index i maps to the ch(i+1) radio buttons, and any coupling other than "AC"
			// selects DC.
			if (OscState.model.getCoupling(i).equals("AC")) {
				id = acId;
			} else {
				id = dcId;
			}
			if (id != -1) {
				((RadioButton) oscilloscope.findViewById(id)).setChecked(true);
			}
		}
		
		// At most one source checkbox ends up checked; a channel name other than CH1, CH2 or CH3
		// unchecks all three.
		boolean isCh1 = false, isCh2 = false, isCh3 = false;
		if (OscState.model.getChannel().equals("CH1")) {
			isCh1 = true;
		} else if (OscState.model.getChannel().equals("CH2")) {
			isCh2 = true;
		} else if (OscState.model.getChannel().equals("CH3")) {
			isCh3 = true;
		}
		((CheckBox) oscilloscope.findViewById(R.id.ch1_tr_source_chbox)).setChecked(isCh1);
		((CheckBox) oscilloscope.findViewById(R.id.ch2_tr_source_chbox)).setChecked(isCh2);
		((CheckBox) oscilloscope.findViewById(R.id.ch3_tr_source_chbox)).setChecked(isCh3);
		
		// The button for the current slope is disabled, leaving only the opposite slope
		// selectable; "Raise" disables the rise button.
		if (OscState.model.getSlope().equals("Raise")) {
			oscilloscope.trRiseButton.setEnabled(false);
			oscilloscope.trDownButton.setEnabled(true);
		} else {
			oscilloscope.trRiseButton.setEnabled(true);
			oscilloscope.trDownButton.setEnabled(false);
		}
		
		oscilloscope.busy = false;
	}
}
