package oscilloscope.android;

/**
 * Helper runnable that starts the frame animation on the second oscilloscope
 * view
 */
final class StartAnimationFRunnable implements Runnable {

    /**
     * The handler that owns this object
     */
    private OscilloscopeHandler owner;

    /**
     * The only constructor
     * 
     * Initializes a newly created {@code StartAnimationFRunnable} object. The
     * object keeps reference to the {@link OscilloscopeHandler} that owns
     * this object.
     * 
     * @param owner
     *            is the declared handler who owns this {@code Runnable}.
     */
    StartAnimationFRunnable(OscilloscopeHandler owner) {
        this.owner = owner;
    }

    /**
     * Starts the frame animation on the view.
     */
    @Override
    public final void run() {
        // This runs the frame animation on the second view. As a view call it belongs on the UI
        // thread, which is why it is wrapped in a Runnable.
        owner.activity.oscilloscopeView2
                .startAnimation(owner.activity.ch2Animation);
    }
}
