/*
 * Base for a chart element that keeps a position and offset inside a scale range, plus zoom,
 * scale, enabled, selected and highlighted states. Setters compare against the current value,
 * update under the object's lock, notify the optional ChannelListener and then call the subclass
 * hook onChanged. The silent setters suppress the listener by swapping it out for the length of
 * one call. Paths for drawing come from a prototype passed to the constructor.
 */
package oscilloscope.android.CmnLibrary;

public abstract class ChartItem
{
	protected double scaleFrom, scaleTo;

	public Probe[] probes;

	protected ChannelListener listener = null;

	protected double position = 0;

	private float mark = 0;

	protected double offset = 0;

	public Pen paint;

	public float scale = 1;

	protected double zoom = 1;

	protected double offsetBase = 0;

	protected double zoomOffset = 0;

	public boolean changed = false;

	private boolean offsetChanged = false;

	protected boolean enabled = true;

	protected boolean selected = false;

	protected volatile boolean ready = true;

	protected volatile boolean busy = false;

	protected boolean highlighted = false;

	private ChannelListener savedListener;

	private TracePath pathPrototype;

	public ChartItem(Pen paint, Probe[] probes, TracePath pathPrototype)
	{
		this.pathPrototype = pathPrototype;
		this.paint = paint;
		this.probes = probes;
	}

	public double getOffset()
	{
		return offset;
	}

	/**
	 * Acts only when the value differs and the listener, if any, approves through
	 * onPositionChanging; then it stores, fires onPositionChanged and finally onChanged(true).
	 */
	public final void setPosition(double position)
	{
		if (this.position != position
				&& (listener == null || listener.onPositionChanging((float) position)))
		{
			synchronized (this)
			{
				// The float cast drops precision: setPosition(0.1) stores about 0.10000000149, so
				// a second setPosition(0.1) still compares unequal and fires the listener and
				// onChanged again.
				this.position = (float) position;
				changed = true;
			}
			if (listener != null)
				listener.onPositionChanged();
			onChanged(true);
		}
	}

	/**
	 * Rescales position and offset in proportion to the new bounds, for example scaleTo 10,
	 * position 4 and highRange 20 give position 8. A zero old bound skips the rescale to avoid
	 * dividing by zero. No listener or onChanged call is made.
	 */
	public void setRange(double lowRange, double highRange)
	{
		if (scaleTo != 0)
			position = position * highRange / scaleTo;
		if (scaleFrom != 0)
			offset = offset * lowRange / scaleFrom;
		this.scaleFrom = lowRange;
		this.scaleTo = highRange;
	}

	public final void setScale(float scale)
	{
		synchronized (this)
		{
			this.scale = scale;
		}
	}

	/**
	 * The Boolean is unboxed, so passing null throws NullPointerException; onChanged runs before
	 * the listener is told.
	 */
	public final void setEnabled(Boolean enabled)
	{
		if (this.enabled != enabled.booleanValue())
		{
			this.enabled = enabled;
			onChanged(true);
			if (listener != null)
				listener.onEnabledChanged();
		}
	}

	public final void setListener(ChannelListener listener)
	{
		this.listener = listener;
	}

	protected abstract void onChanged(boolean signalChange);

	public boolean onTouch(float x, float y)
	{
		if (listener != null)
			listener.onTouched();
		return true;
	}

	/**
	 * With the listener set to null there is no veto and no position callback, but onChanged still
	 * fires; the listener is put back afterwards.
	 */
	public final void setPositionSilently(double position)
	{
		savedListener = listener;
		listener = null;
		setPosition(position);
		listener = savedListener;
	}

	protected final void setZoom(float zoom)
	{
		synchronized (this)
		{
			this.zoom = zoom;
		}
	}

	/**
	 * Same order as setPosition but with no veto step, and the value is kept as a full double.
	 */
	public void setOffset(double offset)
	{
		if (this.offset != offset)
		{
			synchronized (this)
			{
				this.offset = offset;
				offsetChanged = true;
			}
			if (listener != null)
				listener.onOffsetChanged();
			onChanged(true);
		}
	}

	public final void setOffsetSilently(double offset)
	{
		savedListener = listener;
		listener = null;
		setOffset(offset);
		listener = savedListener;
	}

	/**
	 * Subtracts delta only while selected, so a drag of +5 moves the offset down by 5; the result
	 * is always 0.
	 */
	public final int adjustOffset(double delta)
	{
		if (selected)
			setOffset(getOffset() - delta);
		return 0;
	}

	/**
	 * Stroke width is 3 when highlighted and 1 otherwise.
	 */
	public final void setHighlighted(boolean highlighted)
	{
		this.highlighted = highlighted;
		(highlighted ? paint : paint).setStrokeWidth(highlighted ? 3 : 1);
	}

	public void setSelected(boolean selected)
	{
		if (this.selected != selected)
		{
			this.selected = selected;
			if (listener != null)
				listener.onSelectionChanged();
		}
	}

	public final boolean isHighlighted()
	{
		return highlighted;
	}

	public final boolean isActive()
	{
		return enabled && selected;
	}

	public final boolean isBusy()
	{
		return busy;
	}

	public final boolean isEnabled()
	{
		return enabled;
	}

	public final boolean isSelected()
	{
		return selected;
	}

	public final double getPosition()
	{
		return position;
	}

	/**
	 * Sum of scale and offsetBase, not a product.
	 */
	public final double getTotalScale()
	{
		return this.scale + offsetBase;
	}

	public final double getTotalZoom()
	{
		return this.zoom + this.zoomOffset;
	}

	public final double getOffsetBase()
	{
		return offsetBase;
	}

	/**
	 * Yields null when no prototype was given, so callers must handle a missing path.
	 */
	protected final TracePath newPath()
	{
		return pathPrototype != null ? pathPrototype.createPath() : null;
	}

}
