/*
 * Animates a width by rewriting the view's layout width on every frame and requesting a new
 * layout. Both ends are fixed at construction, and reverse() swaps them, so one instance can play
 * either direction.
 */
package oscilloscope.android.SharedLibrary;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's width from one value to another; -1 stands for the view's width when the
 * animation is made. reverse() swaps the two ends.
 */
public class DrawerAnimation extends Animation {
	private final View view;
	private int from;
	private int to;

	public DrawerAnimation(View view, int from, int to) {
		this.view = view;
		// Any negative value takes the current width, not only -1. Before the view is laid out
		// that width is 0.
		this.from = from < 0 ? view.getWidth() : from;
		this.to = to < 0 ? view.getWidth() : to;
	}

	public void reverse() {
		int end = from;
		from = to;
		to = end;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Example: from 0 to 300 at interpolatedTime 0.5 sets width 150; the cast truncates toward
		// zero.
		view.getLayoutParams().width = (int) (from + (to - from) * interpolatedTime);
		view.requestLayout();
	}
}
