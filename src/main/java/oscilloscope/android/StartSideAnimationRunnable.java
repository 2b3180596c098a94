/*
 * Wraps one view call so an OscilloscopeHandler can post it. Both the view and the animation are
 * read through the owner's activity when run() executes. Whatever sideAnimation object is stored
 * at that moment is the one started, not the one present when this runnable was made.
 */
package oscilloscope.android;

/**
 * Helper runnable that starts the side strip's drawer animation on the second oscilloscope
 * view
 */
final class StartSideAnimationRunnable implements Runnable {

    /**
     * The handler that owns this object
     */
    private OscilloscopeHandler owner;

    /**
     * The only constructor
     * 
     * Initializes a newly created {@code StartSideAnimationRunnable} object. The
     * object keeps reference to the {@link OscilloscopeHandler} that owns
     * this object.
     * 
     * @param owner
     *            is the declared handler who owns this {@code Runnable}.
     */
    StartSideAnimationRunnable(OscilloscopeHandler owner) {
        // Only the handler is kept; the activity is reached through it on each run.
        this.owner = owner;
    }

    /**
     * Starts the side animation on the view.
     */
    @Override
    public final void run() {
        // This runs the side animation on the second view. As a view call it belongs on the UI
        // thread, which is why it is wrapped in a Runnable.
        owner.activity.oscilloscopeView2
                .startAnimation(owner.activity.sideAnimation);
    }
}
