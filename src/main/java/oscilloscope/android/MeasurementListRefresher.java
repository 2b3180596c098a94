/*
 * Rebuilds the signal-info list for the selected channel and shows or hides its drawer. With no
 * channel selected (-1), the list is left empty and the drawer is gone. Otherwise the drawer is
 * shown; if an open was requested, an OpenPanelRunnable is posted to it and the request flags are
 * cleared.
 */
package oscilloscope.android;

import android.view.View;

final class MeasurementListRefresher implements Runnable {
    final Oscilloscope scope;

    MeasurementListRefresher(Oscilloscope oscilloscope) {
        this.scope = oscilloscope;
    }

    public final void run() {
        int i = this.scope.state.selectedChannel;
        this.scope.sigInfoAdapter.clear();
        if (i != -1) {
            // Holds the results array's monitor while reading the selected entry and its labels.
            synchronized (this.scope.measureResults) {
                if (this.scope.measureResults[i] != null) {
                    // Modes 0 and 3 list labels 4 down to 0, mode 1 lists only label 0, and any
                    // other mode leaves the list empty.
                    switch (this.scope.measureResults[i].mode) {
                        case 0:
                        case 3:
                            for (int i2 = 4; i2 >= 0; i2--) {
                                this.scope.sigInfoAdapter.add(String.format("%-7s%7s%3s", new Object[]{this.scope.measureResults[i].labels[i2].name, this.scope.measureResults[i].labels[i2].value, this.scope.measureResults[i].labels[i2].unit}));
                            }
                            break;
                        case 1:
                            this.scope.sigInfoAdapter.add(String.format("%-7s%7s%3s", new Object[]{this.scope.measureResults[i].labels[0].name, this.scope.measureResults[i].labels[0].value, this.scope.measureResults[i].labels[0].unit}));
                            break;
                    }
                }
            }
            this.scope.sigInfoDrawer.setVisibility(View.VISIBLE);
            if (this.scope.openRequested) {
                this.scope.sigInfoDrawer.post(new OpenPanelRunnable(this));
                this.scope.openRequested = false;
                this.scope.panelOpened = false;
                return;
            }
            return;
        }
        this.scope.sigInfoDrawer.setVisibility(View.GONE);
    }
}
