package oscilloscope.android.CmnLibrary;

public abstract class SampleDecoder
{
	protected OscDevice source;

	public int offset = 0;

	public SampleDecoder(OscDevice source)
	{
		this.source = source;
	}

	public abstract int decode(byte[] frame);

	public abstract int decode(byte data);
}
