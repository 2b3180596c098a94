/*
 * Chart item holding a sampled waveform: parallel value and time arrays, start and end indices
 * into them, and float point and buffer arrays returned for drawing. It adds index clamping, a
 * check of point y values against the scale range that sets a state code, and copying of display
 * state onto another trace.
 */
package oscilloscope.android.CmnLibrary;

public abstract class WaveTrace extends ChartItem
{
	protected double[] values;

	protected double[] times;

	protected volatile float[] points = new float[4];

	private float[] buffer = new float[0];

	protected volatile int cachedLength;

	public int renderType = -1;

	protected int startIndex = 0;

	protected int endIndex = 0;

	protected int state = 0;

	protected boolean visible = true;

	public int sign = 1;

	public WaveTrace()
	{
		super(null, null, null);
	}

	public WaveTrace(Pen paint, Probe[] probes, TracePath pathPrototype)
	{
		super(paint, probes, pathPrototype);
	}

	/**
	 * Assigns buffer and points by reference, so both traces then share the same arrays; values,
	 * times, offset and scale are not copied.
	 */
	public final WaveTrace copyTo(WaveTrace copyTo)
	{
		copyTo.listener = listener;
		copyTo.enabled = enabled;
		copyTo.selected = selected;
		copyTo.state = state;
		copyTo.buffer = buffer;
		copyTo.points = points;
		copyTo.visible = visible;
		copyTo.position = position;
		copyTo.sign = sign;
		return copyTo;
	}

	/**
	 * An index at or past the new length is reset to half the length, for example endIndex 150
	 * with 100 samples becomes 50. Null samples throws NullPointerException.
	 */
	public final void setData(double[] times, double[] samples)
	{
		this.times = times;
		this.values = samples;
		if (this.endIndex >= this.values.length)
			this.endIndex = this.values.length / 2;
		if (this.startIndex >= this.values.length)	
			this.startIndex = this.values.length / 2;
	}

	/**
	 * Moves only the start index and rejects values outside 0 to length minus one.
	 */
	public final boolean setIndex(int n)
	{
		if (n >= 0 && n < values.length)
		{
			startIndex = n;
			return true;
		}
		return false;
	}

	public final void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public final int getIndex(boolean end)
	{
		return end ? endIndex : startIndex;
	}

	/**
	 * When selected it calls onChanged(false), and if also enabled it returns points without
	 * updating cachedLength; otherwise it returns buffer and records its length.
	 */
	public final float[] getSamples()
	{
		int n;

		if (isSelected())
		{
			onChanged(false);
			if (isActive())
				return points;
			n = buffer.length;
		}
		else
			n = buffer.length;

		cachedLength = n;
		return buffer;
	}

	public double getValue(boolean end)
	{
		return values[end ? endIndex : startIndex];
	}

	public final float[] getPoints()
	{
		return points;
	}

	/**
	 * Traced: enabled and selected gives enabled false, highlighted false and a false result; any
	 * other case leaves enabled true.
	 */
	public final boolean refresh()
	{
		setEnabled(!enabled || !selected);
		setHighlighted(enabled && selected);
		return enabled && selected;
	}

	/**
	 * Points are x,y pairs and only odd indices, the y values, are tested. The method returns true
	 * with state 0 when a y lies strictly between 0 and scaleTo, or when neighbouring y values
	 * jump across the whole range. With scaleTo 10, the y values -5 then 15 reset, while -5 then
	 * -3 give state 1.
	 */
	protected final boolean checkCrossing()
	{
		boolean reset = false;
		for (int i = 1, j = i + 2; i < points.length; i += 2, j = i + 2)
			if (points[i] > 0 && points[i] < scaleTo
					|| j < points.length
					&& (points[i] <= 0 && points[j] >= scaleTo || points[i] >= scaleTo && points[j] <= 0))
			{
				reset = true;
				break;
			}
		if (reset)
		{
			state = 0;
			return true;
		}
		if (points.length > 2)
		{
			if (points[1] <= 0)
				state = 1;
			else
				state = 2;
		}
		else
			state = 0;
		return false;
	}

	public final boolean isVisible()
	{
		return visible;
	}

	/**
	 * With scaleTo 10 and position 3 it returns 3 when sign is -1, else 7.
	 */
	public final double getSpan()
	{
		return sign == -1 ? position : scaleTo - position;
	}

	public final double[] getValueArray()
	{
		return values;
	}
	
}
