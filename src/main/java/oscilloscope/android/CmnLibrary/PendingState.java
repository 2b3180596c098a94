package oscilloscope.android.CmnLibrary;

public final class PendingState
{
    private ScopeMeasure owner;

    int count;

    boolean flag;

    /**
     * Stores only the owner. count and flag start as 0 and false.
     */
    public PendingState(ScopeMeasure owner)
    {
        this.owner = owner;
    }
}
