package oscilloscope.android.CmnLibrary;

/**
 * Parses one device frame (0xFF, code, ...) into a packet. The packet type is getType():
 * <ul>
 * <li>data frames, 0xFF, code, trigger state, flags, then the samples: code bit 0 set gives a whole
 * frame (type 5; 4 with bit 1, sweep done; 9 with bit 3, one XY trace, done by bit 1), clear a
 * roll chunk (type 6); bit 6 means three channels. Flags: bits 4-7 the channel count (when 0: 2,
 * or 3 by bit 6), bit 0 value pairs per point. Samples are interleaved point by point, each
 * channel's value (or pair) in turn, one byte each, 53 being zero;</li>
 * <li>0x11 stop acknowledged (17), 0x14 battery (16: two bytes), 0x12 firmware version and device
 * type (18), 0x1A a 16-byte block (19: calibration or serial number), 0x20 error text (14), a code
 * with bit 7 set a status (10, the code being its sub type); anything else is ignored (11).</li>
 * </ul>
 */
public final class PacketBuilder extends Packet
{
	public char[] data = new char[16];

	public int status;

	public int value;

	/** Code bit 1: the frame ends the sweep (read for X-Y frames, type 9). */
	public boolean done;

	private byte subType;

	private int channelCount;

	private short[] battery = { 0xAA, 0xAA };

	public PacketBuilder(int type, OscState state)
	{
		type = type;
		frames = new short[3][];
	}

	public final void parse(byte[] buf, int count, Calibration[] calibrations)
	{
		if (count < 2 || buf[0] != (byte) 0xFF)
		{
			type = 11;
			return;
		}
		int code = buf[1] & 0xFF;
		if ((code & 0x80) != 0)
		{
			type = 10;
			subType = buf[1];
			return;
		}
		switch (code)
		{
			case 0x11:
				type = 17;
				return;
			case 0x14:
				type = 16;
				battery = new short[] { (short) (buf[2] & 0xFF), (short) (buf[3] & 0xFF) };
				return;
			case 0x12:
				type = 18;
				status = buf[2] & 0xFF;
				value = buf[3] & 0xFF;
				return;
			case 0x1A:
				type = 19;
				for (int i = 0; i < data.length; i++)
					data[i] = (char) (buf[2 + i] & 0xFF);
				return;
			case 0x20:
				type = 14;
				sampleCount = count - 2;
				frames[0] = new short[sampleCount];
				for (int i = 0; i < sampleCount; i++)
					frames[0][i] = (short) (buf[2 + i] & 0xFF);
				return;
			default:
				break;
		}
		if ((code & 0x10) != 0 || count < 4)
		{
			type = 11;
			return;
		}
		int cc = (buf[3] >> 4) & 0x0F;
		if (cc == 0)
			cc = (code & 0x40) != 0 ? 3 : 2;
		pairs = (buf[3] & 1) != 0;
		triggerState = (int) buf[2];
		type = (code & 0x01) == 0 ? 6 : (code & 0x08) != 0 ? 9 : (code & 0x02) != 0 ? 4 : 5;
		done = (code & 0x02) != 0;
		int per = pairs ? 2 : 1;
		int n = (count - 4) / cc / per * per;
		for (int c = 0; c < cc; c++)
		{
			if (frames[c] == null || frames[c].length < n)
				frames[c] = new short[n];
			for (int v = 0; v < n; v++)
				frames[c][v] = (short) ((buf[4 + (v / per * cc + c) * per + v % per] & 0xFF) - 53);
		}
		channelCount = cc;
		sampleCount = n;
	}

	public final int getSubType()
	{
		return subType;
	}

	public final int getChannelCount()
	{
		return channelCount;
	}

	/** The last battery reading: two bytes, 0xAA 0xAA while none has come. */
	public final short[] getBatteryInfo()
	{
		return battery;
	}

	/** High byte first. */
	public static byte[] encodeWord(short word)
	{
		return new byte[] { (byte) (word >> 8), (byte) word };
	}

	/** High byte first: [0,1] is the high word, [2,3] the low one. */
	public static byte[] encodeWord(int word)
	{
		return new byte[] { (byte) (word >> 24), (byte) (word >> 16), (byte) (word >> 8), (byte) word };
	}

	/** Unsigned, high byte first. */
	public static int decodeWord(byte[] word)
	{
		return (word[0] & 0xFF) << 8 | (word[1] & 0xFF);
	}
}
