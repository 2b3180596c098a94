package oscilloscope.android.CmnLibrary;

/**
 * Set of measurement labels filled by {@link ScopeMeasure}, together with the
 * channel mode they were computed for.
 */
public final class MeasureResult
{
	/**
	 * Always creates ten labels and starts at mode 0; the mode argument is not stored.
	 */
	public MeasureResult(ScopeMeasure owner, int mode)
	{
		this.owner = owner;
		
		this.size=10;
		this.labels=new MeasureLabel[size];
		this.mode=0;			
		
		for(int i=0;i<size;i++)
		{
			this.labels[i]=new MeasureLabel(this.owner);
		}		
	};
		
	private ScopeMeasure owner;
	private int size;
	public MeasureLabel[] labels;
	public int mode;
}
