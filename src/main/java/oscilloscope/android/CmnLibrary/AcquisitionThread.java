package oscilloscope.android.CmnLibrary;

public class AcquisitionThread extends Thread
{
	public int step = 1;

	public Filter[] filters;

	public float[] sampleBuffer;

	public SampleDecoder reader;

	public volatile int writeIndex;

	public volatile int readIndex;

	public volatile int frameCount;

	public volatile byte mode;

	public volatile boolean running, paused, stopRequested, triggered, armed;

	public volatile byte state;

	public volatile boolean overflow;

	public volatile int channelCount, decimation;

	public int bufferLength;

	public volatile float[] displayBuffer;

	public volatile int[] indices;

	public volatile boolean[] flags;

	public int startPos, endPos;

	public volatile double elapsed = 0, phase = 0, rate = 0;

	private volatile double lastTime = 0;

	public boolean verbose = false, finished = false;

	public volatile int loopCount = 0;

	public int retries = 0;

	public volatile int triggerIndex = -1;

	public boolean autoScale = true;

	public float[] offsets = { 0, 0, 0 };
}
