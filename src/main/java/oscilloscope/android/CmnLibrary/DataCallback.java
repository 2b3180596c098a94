package oscilloscope.android.CmnLibrary;

/**
Parses incoming data packets.
If no response is awaited, the parsed data is passed to the device;
otherwise the waiting request is released and the callback waits until it is handled.
**/
final class DataCallback implements DataSink
{
private OscDevice device;


DataCallback(OscDevice device)
{
this.device = device;
}// end of constructor DataCallback


@Override
public final int writeByte(byte b)
{
return device.io.decode(b);
}// end of writeByte


@Override
public final int writeBytes(byte[] buf)
{
return device.io.decode(buf);
}// end of writeBytes


/**
Handles incoming data.
**/
@Override
public final void onData(byte[] buf, int count)
{
synchronized (device.packetBuilder)
	{
	device.packetBuilder.parse(buf, count, OscDevice.calibrations);
	}// end of lock device.packetBuilder


if (!device.waiting)			// data delivery
  {
  if (device.isSingleShot()) device.halted = true;
  device.onDataParsed(device.packetBuilder);
  }// end of if not waiting
else 					// waiting for response 
	{
	device.awaitingResponse = true;
	synchronized (device.lock)
		{
		while (device.awaitingResponse)
			{
			try {device.lock.wait();} catch (InterruptedException e){;}
			}// end of while awaiting
		}// end of synchronized lock
	}// end of if waiting

}// end of onData


}// end of class DataCallback
