/*
 * Runnable that opens the signal-info drawer of the owning refresher's scope and then positions
 * its panel, passing true.
 */
package oscilloscope.android;

final class OpenPanelRunnable implements Runnable {
    private MeasurementListRefresher owner;

    OpenPanelRunnable(MeasurementListRefresher refresher) {
        this.owner = refresher;
    }

    public final void run() {
        this.owner.scope.sigInfoDrawer.open();
        this.owner.scope.sigInfoDrawer.positionPanel(true);
    }
}
