package oscilloscope.android.CmnLibrary;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A local data source that acts as the scope device: it runs a Task (microphone, accelerometer)
 * or, given none, its own signal emulator, applies the device commands OscDevice sends
 * (0x6A, register, a, b), searches the trigger, and hands each finished frame to its DataSink in
 * the device's frame format (see PacketBuilder).
 */
public final class LocalDevice extends AcquisitionThread
{
	/** A point is timeDivisions[timeBaseIndex] seconds; 25 points make a division, a frame ten. */
	static final int FRAME_POINTS = 250;

	private final DataSink sink;

	private final Task task;

	private final ConcurrentLinkedQueue<byte[]> commands = new ConcurrentLinkedQueue<>();

	private final byte[] registers = new byte[2];

	private int level = 128;

	private int triggerCode = 1;

	private int lowWord;

	private boolean stopped;

	/** The last whole frame sent since the sweep was armed, for the answer to a hold. */
	private byte[] lastFrame;

	public LocalDevice(DataSink sink, Task task)
	{
		this.sink = sink;
		this.task = task != null ? task : new Emulator();
		step = 1;
		endPos = startPos = FRAME_POINTS;
		triggerWindow = step << 3;
		timeBaseIndex = 14;
		rings = new SampleRing[] { new SampleRing() };
		gains = new float[] { 1, 1, 1 };
		zeroLevels = new int[] { 100, 100, 100 };
		fftOn = false;
		armed = true;
		setName("LocalDevice");
	}

	public final int getMode()
	{
		return task.index;
	}

	public final boolean isRunning()
	{
		return running;
	}

	public final void requestStop()
	{
		stopRequested = true;
		abort = true;
		interrupt();
	}

	/** Queues a device command; a pass under way is cut short so that it takes effect. */
	public final void enqueue(byte[] packet)
	{
		commands.add(packet);
		abort = true;
	}

	@Override
	public final void run()
	{
		running = true;
		task.attach(this);
		try
		{
			while (!stopRequested)
			{
				abort = false;
				applyCommands();
				paused = stopped || !armed || (registers[1] & 0x80) != 0;
				if (paused)
				{
					Thread.sleep(10);
					continue;
				}
				triggerFound = false;
				try
				{
					task.execute();
				}
				catch (ScopeException e)
				{
					continue;
				}
				if (!abort)
					sendFrame();
			}
		}
		catch (InterruptedException e)
		{
			// stop requested
		}
		finally
		{
			task.finish();
			running = false;
		}
	}

	private void applyCommands()
	{
		byte[] c;
		while ((c = commands.poll()) != null)
		{
			if (c.length < 4 || c[0] != 0x6A)
				continue;
			int word = (c[2] & 0xFF) << 8 | (c[3] & 0xFF);
			switch (c[1])
			{
				case 2:
				case 3:
				case -2:
					// zero level, sent in units from the top
					zeroLevels[c[1] == 2 ? 0 : c[1] == 3 ? 1 : 2] = 200 - word;
					break;
				case 4:
					if ((c[3] & 0x80) != 0 && (registers[1] & 0x80) == 0 && armed && lastFrame != null)
					{
						// the hold ends the sweep: its frame comes again, marked done
						lastFrame[1] |= 0x02;
						sink.onData(lastFrame, lastFrame.length);
						lastFrame = null;
					}
					registers[0] = c[2];
					registers[1] = c[3];
					break;
				case 6:
					lowWord = word;
					break;
				case 5:
					timeBaseIndex = Math.max(0, Math.min(ScaleTables.timeDivisions.length - 1, word << 16 | lowWord));
					break;
				case 8:
					level = c[2] & 0xFF;
					triggerCode = Math.max(1, c[3]);
					break;
				case 10:
					triggerX = Math.round((float) word / triggerCode / step);
					break;
				case 0x0B:
					stopped = true;
					sink.onData(new byte[] { -1, 0x11, 0, 0 }, 4);
					break;
				case 0x0C:
					stopped = false;
					armed = true;
					lastFrame = null;
					break;
				case 0x10:
					fftOn = c[2] != 0;
					break;
				default:
					break;
			}
		}
		// register 4: flags (bit 0 falling, 3 CH2, 1 auto, 2 single, 6 normal), ranges, roll, hold
		triggerChannel = (registers[0] & 0x08) != 0 ? 1 : 0;
		mode = (byte) ((registers[1] & 0x40) != 0 ? 0 : -1);
		pairs = mode == 0;
		gains[0] = gains[2] = gain((registers[1] >> 3) & 7);
		// with FFT on, channel 2 carries the spectrum in dB (voltsSteps, ten times voltsPerDivision)
		gains[1] = gain(registers[1] & 7) / (fftOn ? 100 : 1);
	}

	/**
	 * Units per input volt for a range code (codes above 4 stand for index code - 1): a range's
	 * voltsPerDivision is the volts a unit shows through the default 10X probe.
	 */
	private static float gain(int code)
	{
		return (float) (10 / ScaleTables.voltsPerDivision[code > 4 ? code - 1 : Math.min(code, 3)]);
	}

	private void sendFrame()
	{
		boolean single = (registers[0] & 0x04) != 0;
		boolean normal = (registers[0] & 0x40) != 0;
		if (mode != 0 && !triggerFound && (single || normal))
			return; // no trigger: the last frame stays
		int per = pairs ? 2 : 1;
		int values = mode == 0 ? startPos : endPos * per;
		int slots = values * slotsPerPoint;
		byte[] frame = new byte[4 + slots];
		frame[0] = -1;
		frame[1] = (byte) ((mode == 0 ? 0 : single ? 0x03 : 0x01) | (slotsPerPoint == 3 ? 0x40 : 0));
		frame[2] = (byte) (triggerFound ? 1 : 0);
		frame[3] = (byte) (slotsPerPoint << 4 | (pairs ? 1 : 0));
		SampleRing f = rings[0];
		for (int i = 0; i < slots; i++)
			frame[4 + i] = f.get(slots - 1 - i);
		sink.onData(frame, frame.length);
		lastFrame = mode == 0 ? null : frame;
		if (single && triggerFound)
			armed = false;
	}

	/**
	 * Looks in the last triggerWindow points of f for a crossing of the trigger level on channel n
	 * (rising, or falling with flag bit 0), the level being taken from the channel's zero. Each
	 * point holds slotsPerPoint channels, each one value or a pair. Returns how many points ago
	 * the earliest crossing was, or -1.
	 */
	public final int findTrigger(SampleRing f, boolean pairs, int slotsPerPoint, int n)
	{
		int per = pairs ? 2 : 1;
		int stride = slotsPerPoint * per;
		int threshold = level + zeroLevels[n];
		boolean falling = (registers[0] & 0x01) != 0;
		for (int k = triggerWindow - 2; k >= 0; k--)
		{
			int older = f.get((k + 1) * stride + stride - 1 - n * per) & 0xFF;
			int newer = f.get(k * stride + stride - 1 - n * per) & 0xFF;
			if (falling ? older > threshold && newer <= threshold : older < threshold && newer >= threshold)
				return k;
		}
		return -1;
	}

	/**
	 * The signal emulator: a two-channel device with a 50 Hz sine of 0.2 V amplitude on channel 1
	 * and a 25 Hz square wave of 0.1 V amplitude on channel 2.
	 */
	private final class Emulator extends Task
	{
		static final double SINE_HZ = 50, SINE_VOLTS = 0.2, SQUARE_HZ = 25, SQUARE_VOLTS = 0.1;

		private double time;

		Emulator()
		{
			super(2);
		}

		@Override
		public void attach(AcquisitionThread thread)
		{
			super.attach(thread);
			thread.slotsPerPoint = 2;
		}

		@Override
		public void execute() throws ScopeException
		{
			elapsed = ScaleTables.timeDivisions[timeBaseIndex];
			triggerWindow = step << 3;
			double dt = elapsed / step;
			int size = triggerX * step + triggerWindow;
			// a roll pass covers 50 ms; a frame runs on past the trigger window until it is found
			int limit = mode == 0 ? Math.max(1, (int) (0.05 / dt)) : Math.max(endPos, size + 4 * triggerWindow);
			for (int out = 0; out < limit; out++)
			{
				if (abort)
					throw new ScopeException();
				time += dt;
				put(0, SINE_VOLTS * Math.sin(2 * Math.PI * SINE_HZ * time));
				put(1, (time * SQUARE_HZ) % 1 < 0.5 ? SQUARE_VOLTS : -SQUARE_VOLTS);
				if (!triggerFound && mode == -1 && out >= size && out % (triggerWindow - 1) == 0)
				{
					triggerPosition = findTrigger(rings[0], pairs, slotsPerPoint, triggerChannel);
					if (triggerPosition != -1)
					{
						triggerFound = true;
						out = size - (triggerWindow - triggerPosition);
						limit = endPos;
					}
				}
			}
			if (mode == 0)
				startPos = limit << 1;
			try
			{
				Thread.sleep((long) Math.max(20, Math.min(200, limit * dt * 1000)));
			}
			catch (InterruptedException e)
			{
				throw new ScopeException();
			}
		}

		private void put(int channel, double volts)
		{
			int value = (int) (gains[channel] * volts + zeroLevels[channel] + 53.0F);
			value = Math.max(0, Math.min(255, value));
			SampleRing f = rings[0];
			for (int i = pairs ? 2 : 1; i > 0; i--)
			{
				if (f.writeIndex + 1 >= SampleRing.capacity)
					f.writeIndex = -1;
				f.samples[++f.writeIndex] = (byte) value;
			}
		}

		@Override
		public void begin()
		{
		}

		@Override
		public void finish()
		{
		}
	}
}
