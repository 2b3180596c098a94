package oscilloscope.android.CmnLibrary;

import oscilloscope.android.CmnLibrary.decoders.ByteSequenceDecoder;
import oscilloscope.android.CmnLibrary.decoders.ControlByteDecoder;

/**
 * Uploads new firmware to the device. Once the device has stopped, the link switches to the boot loader's framing
 * (ByteSequenceDecoder: 06 00 acknowledges, FF 8x refuses), then sends 6A 12 (enter boot loader),
 * the image in blocks of 64 bytes (6A 13 length sequence, then the bytes), the calibration blocks
 * the same way on register 0x16, and 6A 17 (leave the boot loader), each answered before the
 * next. A refused or unanswered block is sent again, up to three times; a block that still fails
 * counts as an error. Progress goes out through onUploadProgress (0 to 100) and the result through
 * onUploadDone (1 done or 0 failed, 1 when blocks failed); then acquisition runs again unless
 * paused.
 */
public final class FirmwareUploader extends Thread
{
	private static final int BLOCK = 64;

	private final OscDevice device;

	private final byte[] image;

	private final char[] calibration;

	public FirmwareUploader(OscDevice device, byte[] image, char[] calibration)
	{
		this.device = device;
		this.image = image;
		this.calibration = calibration;
	}

	@Override
	public void run()
	{
		boolean ok = false;
		int errors = 0;
		device.stopWithRetries();
		device.io = new ByteSequenceDecoder(device);
		device.waiting = true;
		try
		{
			if (command(0x12))
			{
				byte[] cal = new byte[calibration.length];
				for (int i = 0; i < cal.length; i++)
					cal[i] = (byte) calibration[i];
				int blocks = (image.length + BLOCK - 1) / BLOCK + (cal.length + BLOCK - 1) / BLOCK;
				int done = 0;
				for (int pos = 0; pos < image.length; pos += BLOCK, done++)
				{
					errors += sendBlock(0x13, image, pos, done) ? 0 : 1;
					device.onUploadProgress(100 * (done + 1) / blocks);
				}
				for (int pos = 0; pos < cal.length; pos += BLOCK, done++)
				{
					errors += sendBlock(0x16, cal, pos, done) ? 0 : 1;
					device.onUploadProgress(100 * (done + 1) / blocks);
				}
				ok = command(0x17);
			}
		}
		finally
		{
			device.releaseWait();
			device.io = new ControlByteDecoder(device);
		}
		device.onUploadProgress(100);
		device.onUploadDone(ok ? 1 : 0, errors > 0 ? 1 : 0);
		if (!device.state.isPaused)
			device.applyChanges();
	}

	private boolean command(int register)
	{
		device.sendCommand(new byte[] { 106, (byte) register, 0, 0 }, 4);
		return device.waitForValue(11, 3);
	}

	private boolean sendBlock(int register, byte[] data, int pos, int sequence)
	{
		int n = Math.min(BLOCK, data.length - pos);
		byte[] packet = new byte[4 + n];
		packet[0] = 106;
		packet[1] = (byte) register;
		packet[2] = (byte) n;
		packet[3] = (byte) sequence;
		System.arraycopy(data, pos, packet, 4, n);
		for (int attempt = 0; attempt < 3; attempt++)
		{
			if (device.transport == null)
				return false;
			device.transport.send(packet, packet.length);
			if (device.waitForValue(11, 3))
				return true;
		}
		return false;
	}
}
