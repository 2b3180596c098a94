package oscilloscope.android.CmnLibrary;

/**
 * A parsed device packet: its type, the trigger state, whether the values come in pairs, and the
 * samples of each channel (see PacketBuilder).
 */
public class Packet
{
	protected volatile int sampleCount;

	protected volatile short[][] frames;

	public boolean pairs = false;

	protected int startIndex = 0;

	protected int type = -1;

	protected Integer triggerState = 0;

	public final void reset(int triggerSearch)
	{
		type = 7;
	}

	public final int getTriggerState()
	{
		return triggerState;
	}

	public final short[] getFrame(int n)
	{
		return frames != null && n < frames.length ? frames[n] : null;
	}

	public final int getType()
	{
		return type;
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
