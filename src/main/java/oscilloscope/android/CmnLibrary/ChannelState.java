package oscilloscope.android.CmnLibrary;

public class ChannelState
{
	protected volatile int sampleCount;

	protected volatile short[][] frames;

	public boolean enabled = false;

	protected int startIndex = 0;

	protected int mode = -1;

	protected Integer selectedIndex = 0;

	public final void reset(int triggerSearch)
	{
		mode = 7;
	}

	public final int getIndex()
	{
		return selectedIndex;
	}

	public final short[] getFrame(int n)
	{
		return frames != null && n < frames.length ? frames[n] : null;
	}

	public final int getMode()
	{
		return mode;
	}

	public final int getStart()
	{
		return startIndex;
	}

	public final int getCount()
	{
		return sampleCount;
	}
}
