/*
 * Wraps one view call so an OscilloscopeHandler can post it. linearLayout1 and topBarAnimation are
 * read through the owner's activity when run() executes. The animation started is therefore
 * whichever one is stored at that moment.
 */
package oscilloscope.android;

/**
 * Helper runnable that starts the top bar's drawer animation on the layout
 */
final class StartTopBarAnimationRunnable implements Runnable {

    /**
     * The handler that owns this object
     */
    private OscilloscopeHandler owner;

    /**
     * The only constructor
     * 
     * Initializes a newly created {@code StartTopBarAnimationRunnable} object. The
     * object keeps reference to the {@link OscilloscopeHandler} that owns
     * this object.
     * 
     * @param owner
     *            is the declared handler who owns this {@code Runnable}.
     */
    StartTopBarAnimationRunnable(OscilloscopeHandler owner) {
        // Only the handler is kept; the activity and its fields are reached through it on each
        // run.
        this.owner = owner;
    }

    /**
     * Starts the top bar animation on the layout.
     */
    @Override
    public final void run() {
        // This runs the top bar animation on the whole layout. It is a view call, so it should run
        // on the UI thread.
        owner.activity.linearLayout1
                .startAnimation(owner.activity.topBarAnimation);
    }

}
