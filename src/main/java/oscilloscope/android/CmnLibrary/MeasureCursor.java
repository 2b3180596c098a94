package oscilloscope.android.CmnLibrary;

/**
 * A measurement cursor line (t1, t2, V1, V2). Its points are the line x0, y0, x1, y1. A vertical
 * line follows its offset (x), a horizontal one its position (y).
 */
public final class MeasureCursor extends WaveTrace
{
	private final String label;
	private boolean vertical;

	public MeasureCursor(Pen pen, String label)
	{
		super(pen, null, null);
		this.label = label;
	}

	public final void setLine(float[] line)
	{
		points = line.clone();
		vertical = line[0] == line[2];
	}

	public final float[] getLine()
	{
		return points;
	}

	public final void setPositionX(float x)
	{
		setOffset(x);
	}

	public final void setPositionY(float y)
	{
		setPosition(y);
	}

	public final String getLabel()
	{
		return label;
	}

	public final boolean hitTest(float x, float y)
	{
		return vertical ? Math.abs(x - points[0]) < ScaleTables.defaultGainX
				: Math.abs(y - points[1]) < ScaleTables.defaultGainY;
	}

	@Override
	protected final void onChanged(boolean signalChange)
	{
		if (vertical)
			points[0] = points[2] = (float) offset;
		else
			points[1] = points[3] = (float) position;
	}
}
