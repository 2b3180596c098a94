package oscilloscope.android.CmnLibrary;

/**
 * Ring buffer of sample bytes that a Task writes. writeIndex is the last slot written (-1 when
 * empty); writers pre-increment it and wrap to -1 at capacity.
 */
public final class SampleRing
{
	public static int capacity = 1 << 16;

	public byte[] samples = new byte[capacity];

	public int writeIndex = -1;

	/** Moves writeIndex back n slots, so the next writes go over the last n. */
	public final void reserve(int n)
	{
		writeIndex = Math.floorMod(writeIndex - n + 1, capacity) - 1;
	}

	/** The slot n places before writeIndex (0 = the last one written). */
	final byte get(int n)
	{
		return samples[Math.floorMod(writeIndex - n, capacity)];
	}
}
