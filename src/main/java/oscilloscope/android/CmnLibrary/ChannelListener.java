package oscilloscope.android.CmnLibrary;

/**
 * Receives the events ChartItem fires and hands each to the hooks the listeners override:
 * a position (y) change to onDataUpdated and onPositionYChanged, an offset (x) change to
 * onDataCleared and onPositionXChanged, and the check before a move to isLevelAllowed.
 */
public abstract class ChannelListener
{
	protected ChartItem item;
	protected int channel;

	public ChannelListener()
	{
	}

	public ChannelListener(ChartItem item, int channel)
	{
		this.item = item;
		this.channel = channel;
	}

	final boolean onPositionChanging(float position)
	{
		return isLevelAllowed(position);
	}

	final void onPositionChanged()
	{
		onDataUpdated();
		onPositionYChanged();
	}

	final void onOffsetChanged()
	{
		onDataCleared();
		onPositionXChanged();
	}

	final void onEnabledChanged()
	{
		onSettingsChanged();
	}

	final void onSelectionChanged()
	{
		onChannelReset();
	}

	final void onTouched()
	{
		onUiRefreshNeeded();
	}

	public boolean isLevelAllowed(float position)
	{
		return true;
	}

	public void onDataUpdated()
	{
	}

	public void onPositionYChanged()
	{
	}

	public void onDataCleared()
	{
	}

	public void onPositionXChanged()
	{
	}

	public void onSettingsChanged()
	{
	}

	public void onChannelReset()
	{
	}

	public void onUiRefreshNeeded()
	{
	}
}
