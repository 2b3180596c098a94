package oscilloscope.android.CmnLibrary;

/**
 * A group of crossings of the reference level that ScopeMeasure finds: its sample index and
 * whether the last crossing was rising.
 */
public final class CrossingMark
{
    private ScopeMeasure owner;

    int index;

    boolean rising;

    /**
     * Stores only the owner. index and rising start as 0 and false.
     */
    public CrossingMark(ScopeMeasure owner)
    {
        this.owner = owner;
    }
}
