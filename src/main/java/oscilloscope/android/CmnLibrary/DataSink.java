package oscilloscope.android.CmnLibrary;

/**
 * Receives a device's byte stream. writeByte checks a frame's first byte (2 to go on, -1 to
 * resync), writeBytes its header (the whole frame's length, 0 when unknown), and onData takes the
 * whole frame.
 */
public interface DataSink
{
	int writeByte(byte b);

	int writeBytes(byte[] header);

	void onData(byte[] frame, int count);
}
