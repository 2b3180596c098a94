/*
 * Public fields shared between this acquisition thread and whatever code reads or drives it:
 * sample rings and a float buffer, a frame decoder, trigger settings, per-channel gains, zero
 * levels and flags, and timing values; no methods are declared, so every field is read and written
 * directly from outside.
 */
package oscilloscope.android.CmnLibrary;

public class AcquisitionThread extends Thread
{
	public int step = 1;

	public SampleRing[] rings;

	public float[] sampleBuffer;

	public FrameDecoder reader;

	public volatile int writeIndex;

	public volatile int triggerX;

	public volatile int timeBaseIndex;

	public volatile byte mode;

	/**
	 * Volatile makes each flag's latest write visible to other threads, but a change spanning
	 * several of these fields is not atomic.
	 */
	public volatile boolean running, paused, stopRequested, abort, armed;

	public volatile byte state;

	public volatile boolean triggerFound;

	public volatile int triggerWindow, triggerPosition;

	public int slotsPerPoint;

	/**
	 * Volatile covers only the array reference: a new array assigned here is visible to other
	 * threads, while writes into its elements get no such guarantee.
	 */
	public volatile float[] gains;

	public volatile int[] zeroLevels;

	public volatile boolean[] flags;

	public int startPos, endPos;

	public volatile double elapsed = 0, phase = 0, rate = 0;

	private volatile double lastTime = 0;

	public boolean verbose = false, pairs = false;

	public volatile int triggerChannel = 0;

	public int retries = 0;

	public volatile int triggerIndex = -1;

	public boolean fftOn = true;

	/**
	 * Three entries.
	 */
	public float[] offsets = { 0, 0, 0 };
}
