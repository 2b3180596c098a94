package oscilloscope.android.CmnLibrary;

/**
 * Class: PollingThread
 * 
 * Background thread that runs the pending signal math of the state.
 */
final class PollingThread extends Thread
{
    /**
     * Paused state
     */
    public volatile boolean paused = false;

    private OscState state;

    /**
     * Constructor
     * 
     * @param state, the state to process
     */
    PollingThread(OscState state)
    {
        this.state = state;
    }

    /**
     * Loops while state.isRunning is true: sleeps 100 ms when paused, computes pending data, or
     * otherwise sleeps 30 ms. With mathFrameMode 6 and nothing pending it loops without sleeping.
     * Interrupts are ignored.
     */
    @Override
    public final void run()
    {
        while (state.isRunning)
        {
            // Reads the flag once so a single pass acts on one value.
            boolean paused = this.paused;
            if (paused)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException ex)
                {
                }
            }
            else if (state.isDataPending)
            {
                state.computeSignals(false);
            }
            else if (state.mathFrameMode != 6)
            {
                try
                {
                    Thread.sleep(30);
                }
                catch (InterruptedException ex)
                {
                }
            }
        }
    }
}
