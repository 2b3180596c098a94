/*
 * Runnable that calls updateChannelLabels on the scope of the given callback; ScopeCallback runs
 * it on the UI thread.
 */
package oscilloscope.android;

final class ChannelLabelsRunnable implements Runnable {
    private ScopeCallback owner;

    ChannelLabelsRunnable(ScopeCallback callback) {
        this.owner = callback;
    }

    public final void run() {
        this.owner.scope.updateChannelLabels();
    }
}
