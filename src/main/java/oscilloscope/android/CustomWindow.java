/*
 * Base activity that gives subclasses a custom title bar from window_title and a window sized to
 * its content. After setContentView, subclasses can use the protected fields for the title text,
 * which is drawn in green, and for the icon.
 */
package oscilloscope.android;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomWindow extends Activity {
	protected TextView titleView;
	protected ImageView iconView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title must be requested before any content is set, so this happens in onCreate
		// before a subclass calls setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Applies the title layout and the wrap-content size again once the content view is in
        // place.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
        getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleView = (TextView)findViewById(R.id.title);
		titleView.setTextColor(Color.GREEN);		
        iconView = (ImageView) findViewById(R.id.icon);		
	}
}
