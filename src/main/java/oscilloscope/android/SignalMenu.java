/*
 * Displays a per-channel signal menu that edits the caller's own intent and returns it with the
 * clicked view's id as the result code. onCreate loads the coupling, invert and math extras into
 * the widgets. It shows the math section when a MathActive extra is present and the AC/DC section
 * otherwise. Each option click writes its value into the intent and closes the dialog. finish also
 * stores an edited formula.
 */
package oscilloscope.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * Signal settings dialog.
 */
public class SignalMenu extends CustomWindow {

    /** Supply data exchange */
    private Intent intent = null;
    /** Radio button group */
    private RadioButton couplingRadio = null;
    /** Settings values collection */
    private String[] couplingValues = null;
	private CheckBox invertSignalBox;
	private CheckBox mathActiveBox;
	private EditText mathFormulaField;
	private LinearLayout mathLayout;
	private LinearLayout acdcLayout;
	/** Stores selected item */
	private int selectedId = -1;

	@Override
	public void finish() {
	    // This runs only when the math section is visible and the text differs from the
	    // MathFormula extra. equals is called on that extra, so the caller must supply MathFormula
	    // whenever it supplies MathActive.
	    if(View.GONE != mathLayout.getVisibility() && 
	            !intent.getStringExtra("MathFormula").equals(mathFormulaField.getText().toString())){
	        intent.putExtra("MathFormula", mathFormulaField.getText().toString());
	        
	        // set MATH FORMULA menu item as default if there is none selected
            selectedId = selectedId == -1 ? R.id.math_formula_tb : selectedId;
	        // If no option was clicked, the result code is the formula field's id. For example,
	        // pressing back after editing returns R.id.math_formula_tb with the new formula.
	        setResult(selectedId, intent);
	    }
		super.finish();
	}
	
    /** On menu construction */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intent = getIntent();
        setContentView(R.layout.signal_menu);
        titleView.setText(R.string.app_signal);
        titleView.setTextColor(intent.getIntExtra("line_color_name", Color.GREEN));
        iconView.setImageResource(R.drawable.ic_signal);
        
        // process coupling options
        couplingValues = getResources().getStringArray(R.array.triggerACDCValues);
        String val = intent.getStringExtra("triggerACDCValue");
        // Any coupling value other than the first array entry selects DC.
        couplingRadio = (RadioButton)findViewById(val.equals(couplingValues[0]) 
                                                        ? R.id.rbSigCouplingAC 
                                                        : R.id.rbSigCouplingDC);
        couplingRadio.setChecked(true);
        
        // reset invert trace option
        invertSignalBox = (CheckBox)findViewById(R.id.invert_sig_ch_box);
        // Inversion is stored as -1 and normal as 1, so the default of 1 leaves the box unchecked.
        invertSignalBox.setChecked( intent.getIntExtra("invert_sig_key", 1)==-1);
        
        mathActiveBox = (CheckBox)findViewById(R.id.math_active_cb);
        mathFormulaField = (EditText) findViewById(R.id.math_formula_tb);
        
        mathLayout = (LinearLayout)findViewById(R.id.sig_menu_math_layout);
        acdcLayout = (LinearLayout)findViewById(R.id.signal_menu_acdc_layout);
        
        // The presence of the key decides which section is shown, not its value; math traces hide
        // the AC/DC controls.
        if (intent.getExtras().containsKey("MathActive")) {
            acdcLayout.setVisibility(View.GONE);
            mathFormulaField.setText(intent.getCharSequenceExtra("MathFormula"));
            mathActiveBox.setChecked(intent.getIntExtra("MathActive", 0) == 1);
        } else {
            mathLayout.setVisibility(View.GONE);
        }
        
        setResult(Activity.RESULT_CANCELED);
    }
    
    /** Handle button clicks */
    public void onSettingsOptionClick(View v) {
    	// Saved so that finish() reports this id instead of the formula default.
    	selectedId = v.getId();
        switch(selectedId){
        case R.id.rbSigCouplingAC:  
        	intent.putExtra("triggerACDCValue", couplingValues[0]);
            break;
            
        case R.id.rbSigCouplingDC:  
        	intent.putExtra("triggerACDCValue", couplingValues[1]);
            break;
            
        case R.id.invert_sig_ch_box:
            intent.putExtra("invert_sig_key", ((CheckBox)v).isChecked() ? -1 : 1);
            break;
        
        case R.id.math_active_cb:
            intent.putExtra("MathActive", ((CheckBox)v).isChecked());
            break;
        }
        setResult(selectedId, intent);
        finish();
    }
}
