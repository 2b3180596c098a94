/*
 * Computes oscilloscope measurements and formats each as a value and unit pair in MeasureLabel
 * rows. buildMeasurements chooses the path by the trace's renderType. Types 0 and 3 go through
 * measure, which finds the extremes, picks a reference level from a histogram, groups crossings of
 * that level into CrossingMarks and derives a period in samples. Type 1 goes through
 * computePeakTime. The measure path leaves its results in shared fields (acquisition, samples,
 * extremes, rangeIndex, markerCount, period, zeroLevel), which buildMeasurements reads right after
 * the call. The cursor methods fill rows 0, 1, 5 and 6 (time) and rows 2 to 4 (voltage) of
 * results. Those methods and the pixel conversions divide by the scales stored by setScales, so
 * setScales must run first.
 */
package oscilloscope.android.CmnLibrary;

import java.util.Arrays;

/**
 * Computes cursor and waveform measurements for the oscilloscope and formats
 * them as value and unit labels.
 */
public final class ScopeMeasure {
	private OscState state;
	/**
	 * Each unit table runs from the smallest unit to the largest; the format helpers fall back to
	 * the last index when no smaller unit applies.
	 */
	private String[] timeUnits = { "ns", "\u03BCs", "ms", "s" };
	private String[] freqUnits = { "GHz", "MHz", "kHz", "Hz" };
	private String[] voltUnits = { "nV", "\u03BCV", "mV", "V" };
	/**
	 * Passed as the buffer to copyTo, then replaced by the acquisition's back buffer, so its
	 * starting length of 1 does not limit the scan.
	 */
	private short[] samples = new short[1];
	private WaveformTrace acquisition = new WaveformTrace();
	/**
	 * Scratch label shared by voltageText, timeText and frequencyText; each builds its string
	 * before returning.
	 */
	private MeasureLabel labelBuffer = new MeasureLabel(this);
	/**
	 * Row 0 holds {maximum value, its index} and row 1 holds {minimum value, its index}, both in
	 * raw sample units.
	 */
	private int[][] extremes = new int[2][2];
	/**
	 * -1 marks an invalid range; the Vmax, Vmin and PK-PK labels stay blank while it is -1.
	 */
	private int rangeIndex = -1;
	/**
	 * Number of valid leading entries in cursorMarks after measure.
	 */
	private int markerCount;
	private CrossingMark[] cursorMarks = null;
	/**
	 * Both scales act as divisors in the cursor and pixel conversions and stay 0 until setScales
	 * is called.
	 */
	private float horizScale;
	private float vertScale;

	/**
	 * Period in samples, not seconds; buildMeasurements resets it to 0, and 0 leaves the Freq and
	 * Period labels blank.
	 */
	private double period;

	private double voltageDelta = 0.0D;

	private double peakTime;

	/**
	 * Offset subtracted from the extremes for Vmax and Vmin; it stays 0 for renderType 3.
	 */
	private double zeroLevel;

	private double cursorDelta;

	/**
	 * Label rows shared by both cursor methods, which write disjoint rows (0, 1, 5, 6 and 2, 3,
	 * 4).
	 */
	public MeasureResult results=new MeasureResult(this,0);

	public ScopeMeasure(OscState state) {
		this.state = state;
	}

	/**
	 * Scales by magnitude using inclusive bounds: 0.0025 becomes "2.50" mV, exactly 0.001 becomes
	 * "1000.00" μV, and anything above 1 keeps V. The sign is kept because only Math.abs is
	 * compared.
	 */
	private void formatVoltage(double amp, MeasureLabel s) {
		int i = voltUnits.length - 1;

		if (Math.abs(amp) <= 0.000001D) {
			amp *= 1000000000.0D;
			i = 0;
		} else if (Math.abs(amp) <= 0.001D) {
			amp *= 1000000.0D;
			i = 1;
		} else if (Math.abs(amp) <= 1.0D) {
			amp *= 1000.0D;
			i = 2;
		}

		// String.format uses the default locale, so the decimal separator can be a comma.
		s.value = String.format("%.2f", new Object[] { Double.valueOf(amp) });
		s.unit = voltUnits[i];
	}

	/**
	 * Finds the extremes, a reference level and its crossings, then derives period. With
	 * fillSnapshot it also writes a 0/1 above-level map into wave.snapshot. Synchronized because
	 * it rewrites the shared buffers and fields.
	 */
	private synchronized void measure(WaveformTrace wave, boolean fillSnapshot) {
		int interleaveScale = 1;
		int sampleTotal;
		int sampleIndex = 0;
		int changeCount = 0;
		double swing = 0.0D;
		int snapshotIndex = 0;

		wave.copyTo(this.acquisition, this.samples);

		sampleTotal = this.acquisition.getSampleTotal();
		// In dual-channel data the samples are interleaved, so a stride of 2 visits only this
		// trace's samples at even indexes.
		if (this.acquisition.dualChannel) {
			interleaveScale = 2;
		} else {
			interleaveScale = 1;
		}

		// One mark per sample is enough because the crossing loop stops when markerCount reaches
		// sampleTotal.
		if (this.cursorMarks == null || this.cursorMarks.length < sampleTotal) {
			this.cursorMarks = new CrossingMark[sampleTotal];
			for (int changeStep = 0; changeStep < sampleTotal; changeStep++)
				this.cursorMarks[changeStep] = new CrossingMark(this);
		}

		this.samples = this.acquisition.getBackBuffer();
		// The range index depends on whether the display is paused or frozen.
		this.rangeIndex = this.acquisition.getIndex(this.state.isPaused
				|| this.state.isFrozen);

		this.markerCount = 0;
		// Both extremes start at sample 0, which is why the search loop begins at the first
		// stride.
		this.extremes[1][0] = (this.extremes[0][0] = this.samples[0]);
		this.extremes[1][1] = (this.extremes[0][1] = 0);

		for (int i = interleaveScale; i < sampleTotal; i += interleaveScale) {
			if (this.samples[i] > this.extremes[0][0]) {
				this.extremes[0][0] = this.samples[i];
				this.extremes[0][1] = i;
			}
			if (this.samples[i] < this.extremes[1][0]) {
				this.extremes[1][0] = this.samples[i];
				this.extremes[1][1] = i;
			}
		}

		changeCount = this.extremes[0][0] - this.extremes[1][0];
		double zeroLevel = 0.0D;

		// swing is the peak-to-peak value in volts; the snapshot receives 1s only when it exceeds
		// 0.1.
		if (fillSnapshot) {
			if ((changeCount > 1) && (this.rangeIndex != -1))
				swing = Math.abs(changeCount
						* ScaleTables.voltsPerDivision[this.rangeIndex]
						/ this.acquisition.getProbeScale());
			else {
				swing = 0;
			}
			// One snapshot entry per sample of this channel; the array is reallocated only when it
			// is too short and cleared otherwise.
			if ((wave.snapshot == null)
					|| (wave.snapshot.length < sampleTotal / interleaveScale))
				wave.snapshot = new short[sampleTotal / interleaveScale];
			else {
				Arrays.fill(wave.snapshot, (short) 0);
			}
		}

		if (this.acquisition.renderType != 3)
			zeroLevel = this.acquisition.getTimeOffset();
		this.zeroLevel = zeroLevel;

		// scale is the smallest multiplier that stretches the range past 20 units: a range of 3
		// gives scale 7 (21). For a range of 0, 1 or 2 scale reaches 11, no crossings are computed
		// and period stays 0.
		int scale = 1;
		while ((this.extremes[0][0] - this.extremes[1][0]) * scale <= 20
				&& scale <= 10)
			scale++;
		if (scale <= 10) {
			changeCount = this.extremes[0][0] * scale - this.extremes[1][0]
					* scale;
			// bucketCount doubles while integer division keeps the bucket width at least
			// changeCount/20. For changeCount 100 the threshold is 5 and the loop stops at 32
			// buckets (100/32 = 3).
			int bucketCount = 2;
			while (changeCount / bucketCount >= changeCount / 20)
				bucketCount <<= 1;

			// The minimum sample maps to bucket 0 and the maximum to bucket span, so every sKey
			// stays inside buckets.
			int span = bucketCount - 1;
			int[] buckets = new int[bucketCount];
			int fstIdx = 0;
			int sKey = 0;

			for (sampleIndex = 0; sampleIndex < sampleTotal; sampleIndex += interleaveScale) {
				sKey = Math.round((float) ((this.samples[sampleIndex] * scale - this.extremes[1][0]
						* scale)
						* span) / changeCount);
				buckets[sKey] += 1;
			}

			// Starts the balance search at the middle bucket.
			fstIdx = buckets.length / 2;

			int k = 0;
			int sLeft = 0;
			int sRight = 0;
			int minDiff = 100000;
			// halving step of the binary search for the balance point
			int step = fstIdx;

			// Searches by halving steps for the bucket where the distance-weighted counts on each
			// side balance. The bucket at fstIdx counts on the right with weight 1. The search
			// moves toward the heavier side and stops early on an exact balance.
			for (int i = 0; (i < buckets.length / 2) && (step > 1); i++) {
				sLeft = 0;
				sRight = 0;
				for (k = 0; k < buckets.length; k++) {
					if (k < fstIdx)
						sLeft += buckets[k] * Math.abs(k - fstIdx);
					else {
						sRight += buckets[k]
								* (Math.abs(k - fstIdx) + 1);
					}
				}

				if (minDiff > Math.abs(sLeft - sRight))
					minDiff = Math.abs(sLeft - sRight);
				step /= 2;
				if (sLeft > sRight)
					fstIdx -= step;
				else if (sLeft < sRight)
					fstIdx += step;
				else {
					break;
				}
			}
			// When the final position is worse than the best balance seen, it is nudged one bucket
			// toward the heavier side.
			if (minDiff < Math.abs(sLeft - sRight)) {
				if (sLeft > sRight)
					fstIdx--;
				if (sLeft < sRight) {
					fstIdx++;
				}
			}
			// Widens a band symmetrically around fstIdx until it holds more than 75% of the
			// samples; k ends as the half-width in buckets, and sKey now holds the sample count.
			sRight = sLeft = k = 0;
			sKey = sampleTotal / interleaveScale;
			while ((fstIdx + k < buckets.length) && (fstIdx - k - 1 >= 0)) {
				sRight += buckets[(fstIdx + k)] + buckets[(fstIdx - k - 1)];
				if (sRight > sKey * 0.75D)
					break;
				k++;
			}
			// Converts the bucket back to scaled sample units: fstIdx 16, span 31, changeCount 100
			// and a scaled minimum of -50 give round(51.6 - 50) = 2. clsCnt is half the band width
			// in the same units.
			int clsIdx = Math.round(fstIdx * (float) changeCount / span + this.extremes[1][0]
					* scale);
			int clsCnt = Math.round(k * (float) changeCount / span / 2.0F);

			// minDiff and sLeft are reused as the lower and upper band edges, clsIdx minus and
			// plus clsCnt.
			minDiff = clsIdx - clsCnt;
			sLeft = clsIdx + clsCnt;
			// sInit is the direction of the latest crossing (1 rising, 0 falling, -1 none), sLocal
			// the first crossing of the open group and sFirst its latest crossing.
			int sInit = -1;
			int sFirst = -1;
			int sLocal = -1;

			for (sampleIndex = interleaveScale; (sampleIndex < sampleTotal)
					&& (this.markerCount < sampleTotal); sampleIndex += interleaveScale) {
				if (fillSnapshot) {
					// A snapshot entry is 1 where the swing is large enough and the scaled sample
					// lies above the reference level.
					wave.snapshot[(snapshotIndex++)] = (short) (swing > 0.1F
							&& this.samples[sampleIndex] * scale > clsIdx ? 1 : 0);
				}

				// 在这一段数据里，极可能的参考电平是clsIdx，清晰范围是
				// minDiff到sLeft，
				// sLocal表示目前的估计。
				if ((-1 != sLocal)
						&& ((this.samples[sampleIndex] * scale <= minDiff) || (this.samples[sampleIndex]
								* scale >= sLeft))) {
					// Leaving the band closes a group of crossings. Its mark sits halfway between
					// the first and last crossing, and rising records whether the last crossing was
					// rising.
					if (-1 != sFirst)
						this.cursorMarks[this.markerCount].index = (sLocal + (sFirst - sLocal)
								/ 2);
					else {
						this.cursorMarks[this.markerCount].index = sLocal;
					}
					this.cursorMarks[this.markerCount].rising = (sInit == 1);
					this.markerCount += 1;
					sFirst = sLocal = sInit = -1;
				} else {
					// The reference lies between the previous and current scaled samples; the
					// rising test is checked first, so a sample equal to the level counts as
					// rising.
					if ((clsIdx >= this.samples[(sampleIndex - interleaveScale)]
							* scale)
							&& (clsIdx <= this.samples[sampleIndex]
									* scale))
						sInit = 1;
					else if ((clsIdx <= this.samples[(sampleIndex - interleaveScale)]
							* scale)
							&& (clsIdx >= this.samples[sampleIndex]
									* scale)) {
						sInit = 0;
					}
					// The first crossing of a group sets sLocal, and each later one updates
					// sFirst.
					if (sInit != -1)
						if (-1 == sLocal)
							sLocal = sampleIndex;
						else
							sFirst = sampleIndex;
				}
			}
			// 数据最后
			if ((-1 != sLocal) || (-1 != sFirst)) {
				if (-1 != sFirst)
					this.cursorMarks[this.markerCount].index = (sLocal + (sFirst - sLocal)
							/ 2);
				else {
					this.cursorMarks[this.markerCount].index = sLocal;
				}
				this.cursorMarks[this.markerCount].rising = (sInit == 1);
				this.markerCount += 1;
			}

			// Two consecutive marks are taken as half a period apart. With one mark, twice the
			// distance between the max and min indexes is used. With none, period keeps its
			// current value.
			switch (this.markerCount) {
			case 0:
				return;
			case 1:
				// One mark: a maximum at index 40 and a minimum at 90 give a period of 100
				// samples.
				this.period = Math.abs((this.extremes[1][1] - this.extremes[0][1]) * 2.0F);
				return;
			case 2:
				// Two marks at 10 and 60 are half a period apart, giving 100.
				this.period = ((this.cursorMarks[1].index - this.cursorMarks[0].index) * 2.0F);
				return;
			}
			// Uses an even number of half-period gaps and divides by the number of whole periods.
			// Five marks at 0, 50, 100, 150 and 200 give 200 / 2 = 100; with six marks the sixth
			// is dropped.
			if (this.markerCount % 2 == 0)
				this.period = ((double) (this.cursorMarks[(this.markerCount - 2)].index - this.cursorMarks[0].index) / ((this.markerCount - 2) / 2));
			else
				this.period = ((double) (this.cursorMarks[(this.markerCount - 1)].index - this.cursorMarks[0].index) / ((this.markerCount - 1) / 2));
		}
	}

	/**
	 * Uses the same inclusive bands as formatVoltage: 2.5e-4 s becomes "250.00" μs.
	 */
	private void formatTime(double seconds, MeasureLabel label) {
		int i = this.timeUnits.length - 1;
		if (Math.abs(seconds) <= 1.0E-006D) {
			seconds *= 1000000000.0D;
			i = 0;
		} else if (Math.abs(seconds) <= 0.001D) {
			seconds *= 1000000.0D;
			i = 1;
		} else if (Math.abs(seconds) <= 1.0D) {
			seconds *= 1000.0D;
			i = 2;
		}
		label.value = String.format("%.2f",
				new Object[] { Double.valueOf(seconds) });
		label.unit = this.timeUnits[i];
	}

	/**
	 * Scans from index savedTimebase*total/250; total 500 and peak index 101 give (101 - 1) / 500
	 * * 250 = 50. If the running maximum is never raised, peakIndex stays -1, the result is
	 * negative and buildMeasurements skips it.
	 */
	private void computePeakTime(WaveformTrace wave) {
		wave.copyTo(this.acquisition, this.samples);
		int total = this.acquisition.getSampleTotal();
		this.samples = this.acquisition.getBackBuffer();
		// The scan starts at an index proportional to savedTimebase out of 250.
		int index = this.state.savedTimebase * total / 250;
		short peak = 0;
		int peakIndex = -1;
		for (; index < total; index++)
			if (index == 1) {
				peak = this.samples[index];
			} else if (peak < this.samples[index]) {
				peak = this.samples[index];
				peakIndex = index;
			}
		this.peakTime = ((double) (peakIndex - 1) / total * 250.0D);
	}

	/**
	 * The argument is a period in seconds; a zero period gives an infinite rate, which falls into
	 * the GHz branch.
	 */
	private void formatAsFrequency(double seconds, MeasureLabel label) {
		double hz = 1.0D / seconds;
		formatFrequency(hz, label);
	}

	/**
	 * Values below 10000 stay in Hz (9999 shows as "9999.00" Hz); 25000 becomes "25.00" kHz.
	 */
	private void formatFrequency(double hz, MeasureLabel label) {
		int i = 3;
		if (hz >= 10000000000.0D) {
			hz *= 1.E-009D;
			i = 0;
		} else if (hz >= 10000000.0D) {
			hz *= 1.E-006D;
			i = 1;
		} else if (hz >= 10000.0D) {
			hz *= 0.001D;
			i = 2;
		}
		label.value = String.format("%.2f",
				new Object[] { Double.valueOf(hz) });
		label.unit = this.freqUnits[i];
	}

	/**
	 * voltsToPixels rounds to whole pixels before factor is applied.
	 */
	public final double scaleLevel(float volts, double factor) {
		return factor * voltsToPixels(volts);
	}

	/**
	 * Clears rows 2 to 4 and then fills them from the vertical coordinates of cursors 2 and 3.
	 * Returns the delta, which is 0 when no channel is selected or its renderType is not 0, 1 or
	 * 3.
	 */
	public final double measureVoltageCursors(WaveTrace[] cursor,
			int cursor_position) {
		int j;
		double cursorDelta = 0.0D;
		int[] rows = { 2, 3, 4 };
		for (j = 0; j < 3; j++) {
			int row = rows[j];
			MeasureLabel label = this.results.labels[row];
			this.results.labels[row].unit = "";
			label.value = "";
			this.results.labels[row].name = "";
		}
		WaveformTrace channel = this.state.getSelectedChannel();
		double span;
		double y1;
		if (channel != null) {
			span = Math.abs(cursor[2].getPoints()[1]
					- cursor[3].getPoints()[1]) / this.state.timeScale;
			// Cursor levels are taken relative to the channel position, and channel.sign sets
			// their direction.
			y1 = (channel.getPosition() - (cursor_position + cursor[2].getPoints()[1]
					/ this.state.timeScale)) * channel.sign;
			double y2 = (channel.getPosition() - (cursor_position + cursor[3]
					.getPoints()[1] / this.state.timeScale))
					* channel.sign;
			// Coincident cursors report the delta for one unit instead of 0.
			if (0.0D == span)
				span = 1.0D;
			// renderTypes 0 and 3 are shown in volts and renderType 1 in dB; other types leave the
			// rows empty.
			if ((channel.renderType == 0) || (channel.renderType == 3)) {
				double voltScale = ScaleTables.voltsPerDivision[channel
						.getIndex(false)] * 25.0D
						/ channel.getProbeScale();
				cursorDelta = span * voltScale / (this.vertScale / 8);
				this.voltageDelta = cursorDelta;
				this.results.labels[2].name = "dV:";
				formatVoltage(cursorDelta, this.results.labels[2]);
				this.results.labels[3].name = "V1:";
				formatVoltage(y1 * voltScale / (this.vertScale / 8),
						this.results.labels[3]);
				this.results.labels[4].name = "V2:";
				formatVoltage(y2 * voltScale / (this.vertScale / 8),
						this.results.labels[4]);
			}
			if (channel.renderType == 1) {
				cursorDelta = span * channel.getValue(false) * 25.0D
						/ (this.vertScale / 8);
				this.voltageDelta = cursorDelta;
				this.results.labels[2].name = "ddB:";
				this.results.labels[2].value = String.format("%.2f",
						new Object[] { Double.valueOf(cursorDelta) });
				this.results.labels[2].unit = "dB";
				this.results.labels[3].name = "V1:";
				this.results.labels[3].value = String.format("%.2f",
						new Object[] { Double.valueOf(y1
								* channel.getValue(false) * 25.0D
								/ (this.vertScale / 8)) });
				this.results.labels[3].unit = "dB";
				this.results.labels[4].name = "V2:";
				this.results.labels[4].value = String.format("%.2f",
						new Object[] { Double.valueOf(y2
								* channel.getValue(false) * 25.0D
								/ (this.vertScale / 8)) });
				this.results.labels[4].unit = "dB";
			}
		}
		return cursorDelta;
	}

	/**
	 * Clears rows 0, 1, 5 and 6 and fills them from the horizontal coordinates of cursors 0 and 1,
	 * divided by zoomLevel and shifted by time_delay.
	 */
	public final double measureTimeCursors(WaveTrace[] cursor,
			WaveTrace trigger_cursor, int time_delay) {
		int[] rows = { 0, 1, 5, 6 };
		WaveTrace channel = this.state.getSelectedChannel();
		int count = rows.length;
		for (int n = 0; n < count; n++) {
			int row = rows[n];
			MeasureLabel label = this.results.labels[row];
			this.results.labels[row].unit = "";
			label.value = "";
			this.results.labels[row].name = "";
		}
		double span = 0.0D;
		double x1 = 0.0D;
		double x2 = 0.0D;

		span = Math.abs(cursor[0].getPoints()[0] - cursor[1].getPoints()[0])
				/ this.state.zoomLevel;
		x1 = time_delay + cursor[0].getPoints()[0] / this.state.zoomLevel;
		x2 = time_delay + cursor[1].getPoints()[0] / this.state.zoomLevel;
		// cursor positions relative to the trigger cursor
		double t1 = trigger_cursor.getOffset() - x1;
		double t2 = trigger_cursor.getOffset() - x2;
		if (0.0D == span)
			span = 1.0D;
		// With no selected channel, the time branch is used.
		if ((channel == null) || (channel.renderType == 0)
				|| (channel.renderType == 3)) {
			// The span becomes seconds, and Freq in row 1 is its reciprocal.
			span = span * this.state.getBaseRate() * 25.0D / (this.horizScale / 10.0F);
			this.cursorDelta = span;
			this.results.labels[0].name = "dt:";
			formatTime(span, this.results.labels[0]);
			this.results.labels[5].name = "t1:";
			formatTime(t1 * this.state.getBaseRate() * 25.0D
					/ (this.horizScale / 10.0F), this.results.labels[5]);
			this.results.labels[6].name = "t2:";
			formatTime(t2 * this.state.getBaseRate() * 25.0D
					/ (this.horizScale / 10.0F), this.results.labels[6]);

			this.results.labels[1].name = "Freq:";
			formatAsFrequency(span, this.results.labels[1]);
		} else if ((channel != null) && (channel.renderType == 1)) {
			// For renderType 1 the positions are taken relative to the channel's x point and the
			// rows show frequencies (df, t1, t2).
			x1 -= channel.getPoints()[0];
			x2 -= channel.getPoints()[0];

			span = span * this.state.getRangeScale() * 25.0D
					/ (this.horizScale / 10.0F);
			this.cursorDelta = span;
			this.results.labels[1].name = "df:";
			formatFrequency(span, this.results.labels[1]);
			this.results.labels[5].name = "t1:";
			formatFrequency(x1 * this.state.getRangeScale() * 25.0D
					/ (this.horizScale / 10.0F), this.results.labels[5]);
			this.results.labels[6].name = "t2:";
			formatFrequency(x2 * this.state.getRangeScale() * 25.0D
					/ (this.horizScale / 10.0F), this.results.labels[6]);
		} else {
			// Other render types return 0 and leave the cleared rows empty.
			span = 0.0D;
		}

		return span;
	}

	public final String voltageText(double volts) {
		formatVoltage(volts, this.labelBuffer);
		return this.labelBuffer.value + " " + this.labelBuffer.unit;
	}

	/**
	 * Allocates measures when null and a selected trace is given; otherwise it returns measures
	 * unchanged, possibly null. renderType 2 and unknown types leave the labels as they are.
	 */
	public final MeasureResult buildMeasurements(WaveformTrace wave, MeasureResult measures,
			boolean fillSnapshot) {
		this.period = 0.0D;
		this.zeroLevel = 0.0D;
		int timebaseIndex;

		if ((wave != null) && (wave.isSelected())) {
			if(measures == null)measures=new MeasureResult(this, 0);

			switch (wave.renderType) {
			case 1:
				measures.mode = 1;

				computePeakTime(wave);
				measures.labels[0].name = "Freq:";
				measures.labels[0].value = "";
				measures.labels[0].unit = "";
				if (this.peakTime > 0.0D) {
					// The saved timebase is used while the display is paused or frozen.
					timebaseIndex = this.state.isPaused
							|| this.state.isFrozen ? this.state.savedTimebase
							: this.state.timebaseIndex;
					formatFrequency(this.peakTime
							* ScaleTables.sampleRates[timebaseIndex],
							measures.labels[0]);
				}
				return measures;
			case 0:
			case 3:
				measures.mode = wave.renderType;
				measure(wave, fillSnapshot);

				measures.labels[0].name = "Freq:";
				measures.labels[0].value = "";
				measures.labels[0].unit = "";
				// period counts samples; its product with computeSampleRate is formatted as
				// seconds, and the reciprocal as frequency.
				if (this.period > 0.0D) {
					formatAsFrequency(
							this.period
									* this.state
											.computeSampleRate(this.acquisition
													.getSampleTotal()),
							measures.labels[0]);

					// A '?' suffix marks an estimate taken from fewer than 3 crossing marks;
					// otherwise a space keeps the unit the same length.
					measures.labels[0].unit += (this.markerCount < 3 ? "?"
							: " ");
				}
				measures.labels[1].name = "Period:";
				measures.labels[1].value = "";
				measures.labels[1].unit = "";
				if (this.period > 0.0D) {
					formatTime(
							this.period
									* this.state
											.computeSampleRate(this.acquisition
													.getSampleTotal()),
							measures.labels[1]);

					measures.labels[1].unit += (this.markerCount < 3 ? "?"
							: " ");
				}
				measures.labels[2].name = "Vmax:";
				measures.labels[2].value = "";
				measures.labels[2].unit = "";

				if (this.rangeIndex != -1) {
					formatVoltage(
							(this.extremes[0][0] - this.zeroLevel)
									* ScaleTables.voltsPerDivision[this.rangeIndex]
									/ this.acquisition.getProbeScale(),
							measures.labels[2]);

					// A '?' is appended when the maximum is at or above 202, or when it lies
					// within 5 samples of either end of the record.
					measures.labels[2].unit += (this.extremes[0][0] >= 202.0F)
							|| (this.extremes[0][1] <= 5)
							|| (this.extremes[0][1] >= this.acquisition
									.getSampleTotal() - 5) ? "?" : " ";
				}
				measures.labels[3].name = "Vmin:";
				measures.labels[3].value = "";
				measures.labels[3].unit = "";
				if (this.rangeIndex != -1) {
					formatVoltage(
							(this.extremes[1][0] - this.zeroLevel)
									* ScaleTables.voltsPerDivision[this.rangeIndex]
									/ this.acquisition.getProbeScale(),
							measures.labels[3]);

					measures.labels[3].unit += (this.extremes[1][0] == -53.0F)
							|| (this.extremes[1][1] <= 5)
							|| (this.extremes[1][1] >= this.acquisition
									.getSampleTotal() - 5) ? "?" : " ";
				}
				measures.labels[4].name = "PK-PK:";
				measures.labels[4].value = "";
				measures.labels[4].unit = "";
				// PK-PK needs more than one raw unit of range and a valid rangeIndex.
				int changeCount = this.extremes[0][0] - this.extremes[1][0];
				if ((changeCount > 1) && (this.rangeIndex != -1)) {
					formatVoltage(
							changeCount
									* ScaleTables.voltsPerDivision[this.rangeIndex]
									/ this.acquisition.getProbeScale(),
							measures.labels[4]);

					measures.labels[4].unit += ((this.extremes[0][0] >= 202.0F)
							|| (this.extremes[1][0] == -53.0F)
							|| (this.extremes[0][1] <= 5)
							|| (this.extremes[0][1] >= this.acquisition
									.getSampleTotal() - 5)
							|| (this.extremes[1][1] <= 5) || (this.extremes[1][1] >= this.acquisition
							.getSampleTotal() - 5)) ? "?" : " ";
				}
				return measures;
			case 2:
			}
		}

		return measures;
	}

	public final String timeText(double seconds) {
		formatTime(seconds, this.labelBuffer);
		return this.labelBuffer.value + " " + this.labelBuffer.unit;
	}

	/**
	 * Takes a period in seconds and shows its reciprocal as a frequency.
	 */
	public final String frequencyText(double seconds) {
		formatAsFrequency(seconds, this.labelBuffer);
		return this.labelBuffer.value + " " + this.labelBuffer.unit;
	}

	public final float timeToPixels(double seconds) {
		return Math.round(seconds * (250.0F / this.horizScale));
	}

	public final void setScales(float horizontalScale, float verticalScale) {
		this.horizScale = horizontalScale;
		this.vertScale = verticalScale;
	}

	/**
	 * With vertScale 400, 2 volts gives 2 × 200 / 400 = 1 pixel.
	 */
	public final int voltsToPixels(double volts) {
		return Math.round((float) volts * 200.0F / this.vertScale);
	}

	/**
	 * draw_pos is passed as the time delay and draw_width as the vertical cursor position.
	 */
	public final void drawTrace(MeasureCursor[] proc_array, CursorTrace canvas,
			int draw_pos, int draw_width) {
		measureTimeCursors(proc_array, canvas, draw_pos);
		measureVoltageCursors(proc_array, draw_width);
	}

	/**
	 * Writes one "time,volts" line per sample, with time = point × secondsPerSample. In
	 * dual-channel data each pair of samples writes two lines with the same time, the earlier
	 * sample first. The text is encoded with the platform default charset.
	 */
	public final byte[] exportCsv(WaveformTrace channel) {
		WaveformTrace copy = new WaveformTrace();
		channel.copyTo(copy, null);
		short[] copySamples = copy.getBackBuffer();
		double voltsPerUnit = ScaleTables.voltsPerDivision[channel
				.getIndex(this.state.isPaused
						|| this.state.isFrozen)];

		// The sample rate is computed from the per-channel sample count, which is half the total
		// for interleaved data.
		double secondsPerSample = this.state.computeSampleRate(copy
				.getSampleTotal()
				/ (copy.dualChannel ? 2 : 1));

		double zeroLevel = channel.getTimeOffset();
		StringBuilder builder = new StringBuilder();
		int point = 0;
		int total = copy.getSampleTotal();
		int step = copy.dualChannel ? 2 : 1;
		for (int index = step - 1; index < total; index += step) {
			if (step > 1) {
				builder.append(String.valueOf(point * secondsPerSample) + ","
						+ String.valueOf((copySamples[(index - 1)] - zeroLevel) * voltsPerUnit)
						+ "\n");
			}

			builder.append(String.valueOf(point * secondsPerSample) + ","
					+ String.valueOf((copySamples[index] - zeroLevel) * voltsPerUnit) + "\n");

			point++;
		}
		return builder.toString().getBytes();
	}
}
