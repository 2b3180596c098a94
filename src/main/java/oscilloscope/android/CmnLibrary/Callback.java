package oscilloscope.android.CmnLibrary;

/**
 * What a Connection reports: its state, a failed or lost connection, and runConnect, which runs
 * on the connection's own thread once a device is connected and may block.
 */
public abstract class Callback
{
	public abstract void onStatus(int status);

	public abstract void onConnectFailed();

	public abstract void onConnectLost();

	public abstract void runConnect(String deviceName, String deviceAddress);
}
