package oscilloscope.android;

import android.view.animation.Animation;

/**
 * Switches the animation state of the oscilloscope view when the frozen
 * state frame update animation starts and ends.
 */
final class AnimationStateListener implements Animation.AnimationListener {

    /**
     * The handler that owns this object
     */
    private OscilloscopeHandler owner;

    /**
     * The only constructor
     * 
     * Initializes a newly created {@code AnimationStateListener} object. The
     * object keeps reference to the {@link OscilloscopeHandler} that owns
     * this object.
     * 
     * @param owner
     *            is the declared handler who owns this listener.
     */
    AnimationStateListener(OscilloscopeHandler owner) {
        this.owner = owner;
    }

    /**
     * Not used
     */
    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    /**
     * Notifies the start of the original animation cycle, using information in
     * the {@link Animation} passed in.
     */
    @Override
    public final void onAnimationStart(Animation animation) {
        // indicate running state
        synchronized (owner.activity.oscilloscopeView) {
            // The flag is set under the view's lock.
            owner.activity.oscilloscopeView.paused = true;
        }
    }

    /**
     * Notifies the end of the original animation cycle, using information in
     * the {@link Animation} passed in.
     */
    @Override
    public final void onAnimationEnd(Animation animation) {
        // update the view and leave the animation state
        owner.activity.state.isReady = true;
        owner.activity.oscilloscopeView.paused = false;
    }
}
