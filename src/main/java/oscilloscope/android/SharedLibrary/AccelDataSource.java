/*
 * Streams accelerometer readings into the acquisition thread's first sample ring as an
 * oscilloscope trace. The sensor callback appends x, y and z into three parallel arrays under this
 * object's lock, and execute pulls them out in timed batches through collectSamples. Each batch is
 * resampled by the measured sensor rate, each axis is scaled to a byte, and three bytes are
 * written per point, or six with pairs. attach must run before the first execute, which registers
 * the listener; begin and finish unregister it and restore thread priority, so the next execute
 * registers again.
 */
package oscilloscope.android.SharedLibrary;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import oscilloscope.android.CmnLibrary.AcquisitionThread;
import oscilloscope.android.CmnLibrary.SampleRing;
import oscilloscope.android.CmnLibrary.ScaleTables;
import oscilloscope.android.CmnLibrary.ScopeException;
import oscilloscope.android.CmnLibrary.Task;
import oscilloscope.android.CmnLibrary.LocalDevice;

public final class AccelDataSource extends Task implements SensorEventListener {
	
	private static final int BUFFER_SIZE = 3000;
	private volatile float[] axisX = new float[BUFFER_SIZE];
	private volatile float[] axisY = new float[BUFFER_SIZE];
	private volatile float[] axisZ = new float[BUFFER_SIZE];
	private boolean running = false;
	/**
	 * Write position shared by the sensor callback, which advances it, and collectSamples, which
	 * reads and resets it.
	 */
	private volatile int sampleIndex = 0;
	private int batchCount;
	private double phase, effectiveRate;
	private float[][] samples = new float[3][BUFFER_SIZE];
	private byte lastTimebase;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private boolean lastRecord;
	private double pendingSamples;
	private int rateIndex;
	private long batchDuration;
	private volatile long timeNow;
	private volatile long lastBatchTime;
	private Context context;
	private volatile boolean bufferFull;
	
	public AccelDataSource(Context context) {
		super(0x3);
		this.context = context;
	}
	
	/**
	 * Polls every 10 ms for up to one second and returns 0 if no batch was ready in that time.
	 * Otherwise it returns the number of samples copied into out, and batchDuration is set to the
	 * nanoseconds the batch covered, which execute uses to measure the sensor rate.
	 */
	private int collectSamples(float[][] out, long waitTime) {
		int availableSamples = 0;
		timeNow = System.nanoTime();
		long phaseStartTime = timeNow;
		while (timeNow - phaseStartTime < 1000000000L) {
			// After the callback wrapped the arrays, the samples and the batch clock are restarted
			// together, so the rate measured from the next batch is not skewed.
			if (bufferFull) {
				sampleIndex = 0;
				lastBatchTime = System.nanoTime();
				bufferFull = false;
			}
			// Unlocked peek, used only to decide whether to wait; the count actually copied is
			// re-read under the lock.
			availableSamples = sampleIndex;
			timeNow = System.nanoTime();
			if (availableSamples != 0 && timeNow - lastBatchTime >= waitTime) {
				// Counted, copied and reset under the callback's lock, so no sample falls between.
				synchronized (this) {
					availableSamples = sampleIndex;
					System.arraycopy(axisX, 0, out[0], 0, availableSamples);
					System.arraycopy(axisY, 0, out[1], 0, availableSamples);
					System.arraycopy(axisZ, 0, out[2], 0, availableSamples);
					sampleIndex = 0;
				}
				batchDuration = timeNow - lastBatchTime;
				lastBatchTime = System.nanoTime();
				break;
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException exception) {}
				availableSamples = 0;
			}
		}
		return availableSamples;
	}
	
	/**
	 * Fills one trace. Each batch's rate sets how many input samples make one output point, and
	 * the loop keeps collecting only while a trigger has been found and the rewound output still
	 * needs points.
	 */
	@Override
	public final void execute() throws ScopeException {
		final int wi = thread.triggerIndex;
		thread.triggerFound = false;
		// The first call after attach or begin registers the listener at the fastest delay; it
		// throws if attach found no accelerometer.
		if (!running) {
			if (sensorManager == null || accelerometer == null) {
				throw new RuntimeException("Accelerometer is not available.");
			}
			running = true;
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
		}
		// lastRecord keeps the paused flag from the last recompute, so timing is rebuilt on every
		// paused call and once more after resuming.
		if (rateIndex != thread.timeBaseIndex || thread.paused || lastRecord || thread.state != lastTimebase) {
			rateIndex = thread.timeBaseIndex;
			lastTimebase = thread.state;
			// The trigger window is eight times step, e.g. step 50 gives 400 points.
			thread.triggerWindow = thread.step << 3;
			thread.elapsed = ScaleTables.timeDivisions[rateIndex];
			pendingSamples = thread.elapsed * ((thread.mode == 0) ? 1.0 : 250.0);
			lastRecord = thread.paused;
		}
		int x0 = thread.triggerX * thread.step + thread.triggerWindow;
		int agg = thread.startPos;
		double remaining = pendingSamples;
		int inIndex = 0, outIndex = 0, accum = 0;
		while (remaining > 0) {
			// remaining is scaled by 1E09 and compared with nanoTime differences, so it is read as
			// seconds of data to wait for.
			batchCount = collectSamples(samples, (long) (remaining * 1E09));
			accum += batchCount;
			double naturalEffectiveRate = thread.elapsed / thread.step;
			// Measured samples per second times seconds per output point gives input samples per
			// point. E.g. 200 samples in 1 s with elapsed 0.5 and step 50 gives 200 × 0.01 = 2, so
			// every second sample is used and agg = round(200 / 2) = 100 points.
			effectiveRate = batchCount / (batchDuration / 1E09) * naturalEffectiveRate;
			if (!thread.triggerFound) {
				agg = (int) Math.round(accum / effectiveRate);
			}
			phase = inIndex;
			for (; inIndex < batchCount && outIndex < agg; inIndex = (int) ((phase += effectiveRate) + 0.5), outIndex++) {
				if (thread.abort) {
					throw new ScopeException();
				}
				// all three axes are interleaved into the first filter
				for (int i = 0; i < 3; i++) {
					// Each axis is scaled by its gain, shifted by its zero level and offset, then
					// clamped to 0..255.
					int value = (int) ((int) (thread.gains[i] * samples[i][inIndex] / 100.0F + thread.zeroLevels[i] + 53.0F) - thread.offsets[i]);
					if (value > 255) {
						value = 255;
					} else if (value < 0) {
						value = 0;
					}
					// Wrapping to -1 before the pre-increment keeps writes cycling over indexes 0
					// to capacity - 1.
					if ((thread.rings[0].writeIndex + 1) >= SampleRing.capacity) {
						thread.rings[0].writeIndex = -1;
					}
					byte dispValue = thread.rings[0].samples[++thread.rings[0].writeIndex] = (byte) value;
					if (thread.pairs) {
						if ((thread.rings[0].writeIndex + 1) >= SampleRing.capacity) {
							thread.rings[0].writeIndex = -1;
						}
						thread.rings[0].samples[++thread.rings[0].writeIndex] = dispValue;
					}
				}
				// Only in mode -1, past x0, every triggerWindow - 1 points; findTrigger is handed
				// slotsPerPoint so it can read the interleaved axes.
				if (!thread.triggerFound && thread.mode == -1 && outIndex >= x0 && (outIndex % (thread.triggerWindow - 1)) == 0) {
					thread.triggerPosition = ((LocalDevice) thread).findTrigger(thread.rings[0], thread.pairs, thread.slotsPerPoint, thread.triggerChannel);
					if (thread.triggerPosition != -1 && x0 > 0) {
						thread.triggerFound = true;
						// Rewinds the output so the trigger lands triggerWindow - triggerPosition
						// points before x0.
						outIndex = x0 - (thread.triggerWindow - thread.triggerPosition);
						agg = thread.startPos;
					}
				}
			}
			if (thread.triggerFound) {
				// After a trigger, more data is requested in proportion to the points still
				// missing; otherwise the loop ends after this batch.
				remaining = (agg - outIndex) * naturalEffectiveRate;
			} else {
				remaining = 0;
			}
			// Carries the sampling phase into the next batch. E.g. effectiveRate 2 and accum 100
			// gives 2 - (99 % 2) = 1.
			inIndex = (int) (effectiveRate - ((accum - 1) % effectiveRate));
		}
		// In mode 0, startPos is set to twice the number of points produced.
		if (thread.mode == 0) {
			thread.startPos = outIndex << 1;
		}
		if (wi >= 0) {
			thread.triggerIndex = -1;
		}
	}
	
	@Override
	public final void attach(AcquisitionThread thread) {
		super.attach(thread);
		// Three slots per point, one for each axis.
		thread.slotsPerPoint = 0x3;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// The first accelerometer listed is used; if none is found, accelerometer stays null and
		// execute throws.
		if (sensorManager != null && sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0) {
			accelerometer = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
		}
	}
	
	@Override
	public final void onAccuracyChanged(Sensor sensor, int aval) {}
	
	/**
	 * Runs under the same lock that collectSamples uses when copying, so an append never
	 * interleaves with a copy.
	 */
	@Override
	public final synchronized void onSensorChanged(SensorEvent event) {
		// When the 3000 entries are full, writing restarts at 0 and bufferFull tells
		// collectSamples to discard and restart timing.
		if (sampleIndex >= BUFFER_SIZE) {
			sampleIndex = 0;
			bufferFull = true;
		}
		axisX[sampleIndex] = event.values[0];
		axisY[sampleIndex] = event.values[1];
		axisZ[sampleIndex++] = event.values[2];
	}
	
	/**
	 * Clearing running makes the next execute register the listener again.
	 */
	@Override
	public final void begin() {
		running = false;
		if (sensorManager != null && accelerometer != null) {
			sensorManager.unregisterListener(this);
		}
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
	}
	
	@Override
	public final void finish() {
		begin();
	}
}
