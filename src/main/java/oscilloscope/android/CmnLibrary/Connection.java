package oscilloscope.android.CmnLibrary;

/**
 * The link to a scope device. States: 0 stopped, 1 not connected, 2 connecting, 3 connected,
 * 4 started and idle.
 */
public interface Connection
{
	void setDataSink(DataSink sink);

	void setCallback(Callback callback);

	Object getAdapter();

	boolean isEnabled();

	int getState();

	void start();

	void stop();

	void close();

	void connect(String address, boolean secure);

	void send(byte[] data, int count);

	void abort();

	void reconnect();
}
