package oscilloscope.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * Signal settings dialog.
 */
public class SignalActivity extends CustomWindow {

    /** Supply data exchange */
    private Intent intent = null;
    /** Trace number indicator that will be updated */
    private Button traceNumButton, mathButton;
    /** Probe divider options, hidden when no channel probe is shown */
    private LinearLayout probeDividerLayout;
    private CheckBox xyModeBox, invertSignalBox;

    /** On menu construction */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signal_dlg);
        titleView.setText(R.string.app_signal);
        iconView.setImageResource(R.drawable.ic_signal);
        
        intent = getIntent();
        
        CheckBox b;
        // extract the vertical lock value and update the UI
        boolean ch_value = intent.getBooleanExtra("vert_lock_value", false);
        // Each checkbox mirrors its extra, and a missing extra leaves it unchecked.
        b = (CheckBox) findViewById(R.id.vert_lock_button);
        b.setChecked(ch_value);

        // extract horizontal lock value and update the UI
        ch_value = intent.getBooleanExtra("horiz_lock_value", false);
        b = (CheckBox) findViewById(R.id.horiz_lock_button);
        b.setChecked(ch_value);

        // extract the fft state and update the UI
        ch_value = intent.getBooleanExtra("fft_ckbox_value", false);
        b = (CheckBox) findViewById(R.id.fft_checkbox);
        b.setChecked(ch_value);

        // get the currently selected channel number, if no channel is
        // selected( -1 ) or probes are not shown then hide all channel
        // controls
        int currChannel = intent.getIntExtra("line_ind_value", -1);
        boolean probesShown = intent.getBooleanExtra("show_dv_gr", false);

        traceNumButton = (Button) findViewById(R.id.treace_num_button);
        mathButton = (Button) findViewById(R.id.math_button);
        probeDividerLayout = (LinearLayout) findViewById(R.id.probeDeviderLL);
        xyModeBox = (CheckBox) findViewById(R.id.xy_mode_checkBox);
        invertSignalBox =  (CheckBox) findViewById(R.id.invert_sig_ch_box);
        
        // Divider and X-Y controls need both a selected channel and shown probes.
        if (currChannel == -1 || !probesShown) {
            probeDividerLayout.setVisibility(View.GONE);

            // disable the X-Y mode checkbox
            xyModeBox.setVisibility(View.GONE);
        } else {
            // set the X-Y mode checkbox according to the format
            xyModeBox.setChecked(intent.getBooleanExtra("XY_FORMAT", false));

            float val = intent.getFloatExtra("signal_probe_devider", 1);

            // A divider of 10 checks probe1X, and 0.1 checks probe100X. Any other value, including
            // the default 1, checks probe10X. onSettingsOptionClick writes the same mapping back.
            RadioButton rb = (RadioButton) findViewById((val == 10) ? R.id.probe1X_RB
                            : (val == 0.1f) ? R.id.probe100X_RB
                                            : R.id.probe10X_RB);
            rb.setChecked(true);
        }
        
        // clear the channel number indicator if no channel is selected and
        // disable trigger button
        if (currChannel == -1) {
            traceNumButton.setVisibility(View.GONE);
            
            // disable the inverse signal checkbox
            invertSignalBox.setVisibility(View.GONE);
        } else {
            int traceNumber = intent.getIntExtra("line_traces_num", 1);
            // This appends "-N" to the button's existing text. N defaults to 1.
            traceNumButton.setText(traceNumButton.getText() + "-"
                            + String.valueOf(traceNumber));
            // Inversion is stored as -1 and normal as 1, and a missing extra means not inverted.
            invertSignalBox.setChecked(intent.getIntExtra("invert_sig_key",1)==-1);
        }
        
        // BBV is applied after the channel checks and overrides them, including the invert box's
        // visibility. For the trace and math buttons, GONE becomes INVISIBLE so they keep their
        // layout space.
        int BBV = intent.getIntExtra("BBV", View.GONE);
        findViewById(R.id.decoder_button).setVisibility(BBV);
        
        traceNumButton.setVisibility(BBV==View.GONE ? View.INVISIBLE : BBV);
        mathButton.setVisibility(BBV==View.GONE ? View.INVISIBLE : BBV);
        invertSignalBox.setVisibility(BBV);
        
        // FFBV sets the FFT checkbox visibility and hides it when absent.
        BBV = intent.getIntExtra("FFBV", View.GONE);
        b = (CheckBox) findViewById(R.id.fft_checkbox);
        b.setVisibility(BBV);
        
        setResult(Activity.RESULT_CANCELED);
    }

    /** Handle button clicks */
    public void onSettingsOptionClick(View v) {
        // Option clicks write into the received intent and keep the dialog open. Any other view id
        // returns the intent and finishes.
        switch(v.getId()){
        case R.id.vert_lock_button:  
            intent.putExtra("vert_lock_value", ((CheckBox)v).isChecked());
            break;
            
        case R.id.horiz_lock_button: 
            intent.putExtra("horiz_lock_value", ((CheckBox)v).isChecked());
            break;
            
        case R.id.probe10X_RB: 
            intent.putExtra("signal_probe_devider", 1f);
            break;
            
        case R.id.probe1X_RB: 
            intent.putExtra("signal_probe_devider", 10f);
            break;
            
        case R.id.probe100X_RB: 
            intent.putExtra("signal_probe_devider", 0.1f);
            break;
            
        case R.id.xy_mode_checkBox: 
            intent.putExtra("XY_FORMAT", ((CheckBox)v).isChecked());
            break;
            
        case R.id.fft_checkbox: 
            intent.putExtra("fft_ckbox_value", ((CheckBox)v).isChecked());
            break;
            
        case R.id.invert_sig_ch_box:
            intent.putExtra("invert_sig_key", ((CheckBox)v).isChecked() ? -1 : 1);
            break;
            
        default:
            setResult(v.getId(), intent);
            finish();
        }
        // The result code is always the id of the last clicked view.
        setResult(v.getId(), intent);
    }
}
