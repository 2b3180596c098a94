package oscilloscope.android.CmnLibrary;

/**
 * A marker drawn beside a trace. update() is called when the trace's polarity flips.
 */
public interface Probe
{
	void update();
}
