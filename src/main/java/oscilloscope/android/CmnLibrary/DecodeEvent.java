package oscilloscope.android.CmnLibrary;

/**
 * One decoded annotation: samples start..end, the annotation row it is drawn on, its pen and its
 * data (a Response).
 */
public final class DecodeEvent
{
	public final int start;
	public final int end;
	public final int row;
	public final Pen style;
	private final Object data;

	public DecodeEvent(int start, int end, int unused, Object data, int row, Pen style)
	{
		this.start = start;
		this.end = end;
		this.data = data;
		this.row = row;
		this.style = style;
	}

	public final Object getData()
	{
		return data;
	}
}
