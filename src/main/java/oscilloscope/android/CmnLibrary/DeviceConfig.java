package oscilloscope.android.CmnLibrary;

/**
 * The sample format of the connected device: one byte a sample, no high-resolution mode.
 */
public final class DeviceConfig
{
	public int sampleBits = 8;

	public boolean highResolution = false;
}
