package oscilloscope.android.CmnLibrary;

/**
 * One measurement as shown: its name ("Freq:"), its value and its unit.
 */
public final class MeasureLabel
{
    private ScopeMeasure owner;

    public String name;
    
    public String value;
    
    public String unit;
    
    /**
     * All three parts start as empty strings, never null.
     */
    public MeasureLabel(ScopeMeasure owner)
    {
        this.owner = owner;
        
        name = "";
        value = "";
        unit = "";
    }

}
