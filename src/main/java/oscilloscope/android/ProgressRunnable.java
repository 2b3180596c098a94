/*
 * Runnable that sets the scope's progress dialog to the progress value captured when it was built.
 */
package oscilloscope.android;

final class ProgressRunnable implements Runnable {
    private Oscilloscope scope;
    private int progress;

    ProgressRunnable(Oscilloscope oscilloscope, int i) {
        this.scope = oscilloscope;
        this.progress = i;
    }

    public final void run() {
        this.scope.progressDialog.setProgress(this.progress);
    }
}
