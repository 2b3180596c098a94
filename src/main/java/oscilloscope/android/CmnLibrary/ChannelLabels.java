package oscilloscope.android.CmnLibrary;

public final class ChannelLabels
{
    private ScopeMeasure owner;

    public String first;
    
    public String second;
    
    public String third;
    
    /**
     * All three labels start as empty strings, never null.
     */
    public ChannelLabels(ScopeMeasure owner)
    {
        this.owner = owner;
        
        first = "";
        second = "";
        third = "";
    }

}
