/*
 * Runnable that gives the signal-info container the border drawable that channelBorder picks for
 * the currently selected channel.
 */
package oscilloscope.android;

final class BackgroundUpdater implements Runnable {
    private Oscilloscope scope;

    BackgroundUpdater(Oscilloscope oscilloscope) {
        this.scope = oscilloscope;
    }

    public final void run() {
        this.scope.sigInfoContainer.setBackgroundResource(Oscilloscope.channelBorder(this.scope, this.scope.state.selectedChannel));
    }
}
