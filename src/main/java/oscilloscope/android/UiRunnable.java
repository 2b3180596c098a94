package oscilloscope.android;

/**
 * Lets a non-UI caller run refreshUi on the main thread through runOnUiThread.
 */
final class UiRunnable implements Runnable {
    private ScopeCallback owner;

    UiRunnable(ScopeCallback callback) {
        this.owner = callback;
    }

    public final void run() {
        this.owner.scope.updateChannelLabels();
    }
}
