/*
 * Refills the measurement-info list from the shared measurement results. Once a requested refresh
 * is done, it clears the refresh-requested and refreshing flags.
 */
package oscilloscope.android;

final class ListRefreshRunnable implements Runnable {
    private Oscilloscope scope;

    ListRefreshRunnable(Oscilloscope oscilloscope) {
        this.scope = oscilloscope;
    }

    public final void run() {
        this.scope.measureInfoAdapter.clear();
        // Labels 6 down to 0 are added, so the list shows the last label first.
        for (int i = 6; i >= 0; i--) {
            this.scope.measureInfoAdapter.add(String.format("%-5s%7s%3s", new Object[]{this.scope.state.measure.results.labels[i].name, this.scope.state.measure.results.labels[i].value, this.scope.state.measure.results.labels[i].unit}));
        }
        if (this.scope.refreshRequested) {
            this.scope.refreshRequested = false;
            this.scope.refreshing = false;
        }
    }
}
