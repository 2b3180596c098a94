/*
 * Removes the main number picker from the layout once the animation ends, so it takes no space
 * after hiding; start and repeat events are ignored.
 */
package oscilloscope.android;

import android.view.View;
import android.view.animation.Animation;

final class HideAnimationListener implements Animation.AnimationListener {
	private Oscilloscope oscilloscope;
	
	HideAnimationListener(Oscilloscope oscilloscope) {
		this.oscilloscope = oscilloscope;
	}
	
	@Override
	public final void onAnimationEnd(Animation animation) {
		oscilloscope.mainNumPicker.setVisibility(View.GONE);
	}
	
	@Override
	public final void onAnimationRepeat(Animation animation) { }
	
	@Override
	public final void onAnimationStart(Animation animation) { }
}
