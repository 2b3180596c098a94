/*
 * Click handler that turns a shared NumberPicker into a popup editor for the setting of the
 * clicked text view. It reads the setting's id and its "range" pair from the settings map and
 * configures the picker for either integer or fractional values. It then attaches a
 * PickerValueListener bound to the clicked view and shows the picker in a focusable popup centered
 * over the oscilloscope view. PickerValueListener later reads the formatter field to turn picker
 * indices back into values.
 */
package oscilloscope.android;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import oscilloscope.android.CmnLibrary.render.TraceRenderer;

final class PickerOpenListener implements View.OnClickListener {
    private Oscilloscope scope;
    final NumberPicker picker;
    private HashMap settings;
    final TraceRenderer store;
    /** Set while the picker shows fractional values, whose indices it turns into values. */
    RangeFormatter formatter;

    PickerOpenListener(Oscilloscope oscilloscope, NumberPicker numberPicker, HashMap hashMap, TraceRenderer renderer) {
        this.scope = oscilloscope;
        this.picker = numberPicker;
        this.settings = hashMap;
        this.store = renderer;
    }

    public final void onClick(View view) {
        String charSequence = (String) ((TextView) view).getText();
        this.picker.setWrapSelectorWheel(false);
        // The tag is the setting id that PickerValueListener later uses as its idToIndex key.
        this.picker.setTag(((String[]) this.settings.get("id"))[0]);
        // Fractional mode is chosen if the current text or either range bound contains a decimal
        // point.
        if ((charSequence + ((String[]) this.settings.get("range"))[0] + ((String[]) this.settings.get("range"))[1]).contains(".")) {
            int floor = (int) Math.floor((double) Float.valueOf(((String[]) this.settings.get("range"))[0]).floatValue());
            // Example: for range "0.5" to "3.2", floor is 0 and this is 4 - 0 = 4 steps. With
            // current text "1.25" the fraction is 0.25, so indices 0..3 show 0.25, 1.25, 2.25 and
            // 3.25.
            int ceil = ((int) Math.ceil((double) Float.valueOf(((String[]) this.settings.get("range"))[1]).floatValue())) - floor;
            double floatValue = (double) Float.valueOf(charSequence).floatValue();
            float floor2 = (float) (floatValue - Math.floor(floatValue));
            this.formatter = new RangeFormatter(this, floor, floor2);
            this.picker.setFormatter(this.formatter);
            try {
                // Calls the picker's private changeValueByOne(true) by reflection. Any failure is
                // only printed, and setup goes on.
                Method declaredMethod = this.picker.getClass().getDeclaredMethod("changeValueByOne", Boolean.TYPE);
                declaredMethod.setAccessible(true);
                declaredMethod.invoke(this.picker, new Object[]{Boolean.valueOf(true)});
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e2) {
                e2.printStackTrace();
            } catch (IllegalAccessException e3) {
                e3.printStackTrace();
            } catch (InvocationTargetException e4) {
                e4.printStackTrace();
            }
            this.picker.setMinValue(0);
            this.picker.setMaxValue(ceil - 1);
            this.picker.setValue(0);
        } else {
            this.formatter = null;
            this.picker.setMinValue(Integer.valueOf(((String[]) this.settings.get("range"))[0]).intValue());
            this.picker.setMaxValue(Integer.valueOf(((String[]) this.settings.get("range"))[1]).intValue());
            this.picker.setValue(Integer.valueOf(charSequence).intValue());
        }
        this.picker.setOnValueChangedListener(new PickerValueListener(this, view));
        PopupWindow popupWindow = new PopupWindow(this.picker, -2, -2, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(-298700238));
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.showAtLocation(this.scope.oscilloscopeView, 17, 0, 0);
    }
}
