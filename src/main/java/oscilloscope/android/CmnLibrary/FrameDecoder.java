package oscilloscope.android.CmnLibrary;

/**
 * Finds the frames in the device's byte stream: decode(byte) checks a frame's first byte (2 to
 * read on, -1 to resync), decode(byte[]) its first two bytes and gives the frame's length.
 */
public abstract class FrameDecoder
{
	protected OscDevice device;

	public int frameLength = 0;

	public FrameDecoder(OscDevice device)
	{
		this.device = device;
	}

	public abstract int decode(byte[] frame);

	public abstract int decode(byte data);
}
