package oscilloscope.android.CmnLibrary;

import java.util.Arrays;
import oscilloscope.android.CmnLibrary.decoders.ControlByteDecoder;

public abstract class OscDevice  
{
	public Connection transport;

	public LocalDevice worker;
	volatile boolean halted;
	private volatile boolean deferred;
	private boolean started = false;
	protected boolean suppressed = false;
	private int deviceType = 0;
	public static Calibration[] calibrations = new Calibration[7];
	private boolean ready = false;
	private byte[] registers = new byte[] {0, 0};
	private byte[] shadowRegisters = new byte[] {0, 0};
	protected volatile boolean waiting = false;
	protected volatile boolean awaitingResponse = false;
	protected Object lock = new Object();
	protected volatile FrameDecoder io;
	public OscState state= null;
	protected PacketBuilder packetBuilder;
	
	public int mode;
	public final DeviceConfig config = new DeviceConfig();
	public boolean remoteSensor;

	public OscDevice(OscState state)
	{
	initialize();
	io = new ControlByteDecoder(this);
	this.state= state;

	packetBuilder = new PacketBuilder(7, state);

	mode= -1; remoteSensor= false;
	for (int i = 0; i < calibrations.length; ++i) calibrations[i] = new Calibration();
	initDevice();
	transport.setDataSink(new DataCallback(this));
	}// end of constructor OscDevice


private void haltDevice()
{
sendCommand(new byte[] {106, 11, 0, 0}, 4);
halted = true;
}// end of haltDevice


public static int getModeIndex(String nm)
{
int index= -1;	// not found	
	
if (nm.equals("")) index= 0;
else if (nm.equals("MIC_DS")) index= 1;
else if (nm.equals("DEMO_DS")) index= 2;
else if (nm.equals("ACCEL_DS")) index= 3;	
	
return index;
}// end of getModeIndex


public static boolean loadCalibration(char[] buf32x8)
{
int len= buf32x8.length;
int items= len/32;
boolean hasError= false;
byte[] cbuf= new byte[32];

for (int i1= 0; ((i1 < items)&&(i1 < 7)&&!hasError); i1++)
	{
	int offset= i1<<5;
	for (int i2= offset, ix= 0; i2 < offset+32; i2++, ix++)
		cbuf[ix]= (byte)buf32x8[i2];	

	hasError= !calibrations[i1].parseCalibration(cbuf);
	}// end of  buffer items

return !hasError;
}// end of loadCalibration


	/**
	* Waits for a response packet with the specified ID.
	* @param code response ID
	* @param seconds time to wait
	* @return true if received successfully
	*/
	final boolean waitForValue(int code, int seconds)
	{
	int tmp = 0;
	boolean ret = false;

	do
		{
		if (awaitingResponse)
			{
			if (packetBuilder.getType() == code) ret = true;
			synchronized (lock)
				{
				awaitingResponse = false;
				lock.notify();
				}// end of synchronized lock
			}// end of if

		if (ret || tmp > seconds * 1000 / 50) break;
		tmp++;
		try
			{
			Thread.sleep(50);
			}// end of try
		catch (InterruptedException e)
		    {break;}
	    }// end of do
	while (true);
	
	return ret;
	}// end of waitForValue




private static short toTriggerCode(int timebaseIndex)
{
short code;

switch (timebaseIndex)
  {
  case 0:		code= 0x1;	break;
  case 1:		code= 0x2;	break;
  case 2:		code= 0x4;	break;
  default:	code= 0x8;
  }// end of switch by rate

return code;
}// end of toTriggerCode


boolean isSingleShot(){return (registers[0] & 0x04) != 0;}
private boolean isRollMode(){return (registers[1] & 0x40) != 0;}


private void flushRegisters()
{
boolean dirty = false;
for (int i = 0; i < shadowRegisters.length; ++i)
  if (shadowRegisters[i] != registers[i])
  	{
  	dirty = true;
  	break;
  	}// end of if change

if (dirty)
	{
	sendCommand(new byte[] {106, 4, registers[0], registers[1]}, 4);
	commitShadow();
	}// end of if dirty
}// end of flushRegisters


protected abstract void initialize();
protected abstract void initDevice();
protected abstract Task createMicTask();
protected abstract Task createAccelTask();

protected abstract void onModeChanged(int mode);
protected abstract void onUploadProgress(int percent);
protected abstract void onUploadDone(int ok, int withErrors);
protected abstract void onSourceChanged(int mode);
protected abstract void onRunChanged(boolean running);
protected abstract void onDataParsed(PacketBuilder pb);
public abstract void onRefresh();


public final void writeTriggerFlags(byte data)
{
writeRegister((byte) -56, data, 0);
flushRegisters();
}// end of writeTriggerFlags


public final void writeRegister(byte reg, int data, int input)
{
switch (reg)
	{
	case -56:
		registers[0] &= ~0x7F;
		registers[0] |= (byte) data;
		break;
	case -41:
		if (data == 1)
			registers[0] |= 0x80;
		else
			registers[0] &= 0x7F;
		break;
	case -46:
		if (data == 1)
			registers[1] |= 0x40;
		else
			registers[1] &= ~0x40;
		break;
	case 110:
		if (data > 3) data++;
		switch (input)
		  {
		  case 0:
		    registers[1] &= ~0x38;
		    registers[1] |= (byte)(data << 3);
		    break;
		  case 1:
		    registers[1] &= ~0x07;
		    registers[1] |= data;
		    break;
		  case 2:
		    registers[1] &= ~0x38;
		    registers[1] |= (byte)(data << 3);
		    break;
		  default:
		    break;
		  }// end of switch by input
		break;
	case 111:
		if (data == 1)
			registers[1] |= 0x80;
		else
			registers[1] &= 0x7F;
		break;
	default:
		break;
	}// end of switch by reg
}// end of writeRegister


public final void setMode(int i)
{
if (worker != null)
	if (i != worker.getMode()) stopThread();
if (!remoteSensor && isDeviceReady())
    {
    haltDevice();
    }
updateMode(i);
	
if (remoteSensor && isDeviceReady())
    {
    sendCommand(new byte[] {106, -36, (byte)mode, 0}, 4);
    onRunChanged(true);
    return;
    }
else
	{
	remoteSensor = false;
	if (worker == null || !worker.isRunning())
		{
		transport.close();	
	Task t = null;
	switch (i)
		{
		case 1:
			t = createMicTask();
			break;
		case 3:
			t = createAccelTask();
			break;
		}// end of switch i
    worker = new LocalDevice(new DataCallback(this), t);
	onRunChanged(true);
	worker.start();
	}// end of if worker
	}// end of else

	if (!state.isPaused) applyChanges();
}// end of setMode


public final void setChannelRange(int i, int j)
{
writeRegister((byte)110, i, j);
flushRegisters();
}// end of setChannelRange


public final void sendCalibratedValue(int posi, int value, int rate)
{
if (worker == null)
	posi = calibrations[value].computeLevel(posi, rate);
byte[] buf = PacketBuilder.encodeWord((short)posi);
sendCommand(new byte[] {106, (byte)(value == 0 ? 2 : value == 1 ? 3 : value == 2 ? -2 : -3), buf[0], buf[1]}, 4);
}// end of sendCalibratedValue


public final void connect(String address, boolean flag)
{
stopThread();
updateMode(0);
initDevice();	// disconnect() took the link's callback
transport.connect(address, flag);
}// end of connect


public final void setTriggerPosition(int x)
{
if (!state.isPaused)
	{
	boolean couple = !OscState.model.isAuto() && state.isFrozen;
	if (couple) haltDevice();
	int expr = (int) ((float) x * toTriggerCode(state.timebaseIndex));
	byte[] buf = PacketBuilder.encodeWord((short)(2047 - expr));
	sendCommand(new byte[] {106, 9, buf[0], buf[1]}, 4);
	buf = PacketBuilder.encodeWord((short)expr);
	sendCommand(new byte[] {106, 10, buf[0], buf[1]}, 4);
	if (couple && halted) startDevice();
	deferred = false;
	}
else deferred = true;
}// end of setTriggerPosition


public final void setTimeBase(int level, int triggerX)
{
int value = state.timebaseIndex;
	boolean highPower = OscState.model.isAuto();
boolean newHighSpeed = value >= 16;
if ((!state.isPaused))
	{
	if (isRollMode() && !highPower)
		writeRegister((byte)-46, 0, 0);
	else if ((highPower && !isRollMode() && newHighSpeed) || (isRollMode() && value < 16))
		writeRegister((byte)-46, newHighSpeed ? 1 : 0, 0);
	boolean couple = !OscState.model.isAuto() && state.isFrozen;
	if (couple) haltDevice();
	setTriggerLevel(level, value);
	int samples = (int) (ScaleTables.timeDivisions[value] * 5E07 / (isRollMode() ? 1 : 8));
		
byte[] buf = PacketBuilder.encodeWord(worker == null ? samples : value);
	sendCommand(new byte[] {106, 6, buf[2], buf[3]}, 4);
	sendCommand(new byte[] {106, 5, buf[0], buf[1]}, 4);

	samples++;
	buf = PacketBuilder.encodeWord((short)(int)(1f / (samples * 2048f * 2e-08f)));
	sendCommand(new byte[] {106, 7, buf[0], buf[1]}, 4);
	
	flushRegisters();
	setTriggerPosition(triggerX);
	if (couple && halted) startDevice();
	deferred = false;	
	}// end of if !paused
else deferred = true;
}// end of setTimeBase


public final void setChannelsEnabled(boolean enable)
{
if (enable)
	{
	sendCalibratedValue(100, 0, state.channels[0].getIndex(false));
	sendCalibratedValue(100, 1, state.channels[1].getIndex(false));
	int value = 4096;
	if (worker != null) value = 11;
	byte[] buf = PacketBuilder.encodeWord(value);
		sendCommand(new byte[] {106, 6, buf[2], buf[3]}, 4);
		sendCommand(new byte[] {106, 5, buf[0], buf[1]}, 4);
		writeRegister((byte)-41, 1, 0);
	writeRegister((byte)-46, 1, 0);
	}// end of if enable
else
	{
	writeRegister((byte)-41, 0, 0);
	writeRegister((byte)-46, 0, 0);
	}// end of else
flushRegisters();
}// end of setChannelsEnabled


public final void setTriggerLevel(int posi, int rate)
{
int value= 0;
Calibration.triggerCode= toTriggerCode(rate);
value= (int) (posi + 53f);
if (value <= 0) value= 1;
else if (value > 0xFE) value= 0xFE;
sendCommand(new byte[] {106, 8, (byte)value, (byte)Calibration.triggerCode}, 4);
}// end of setTriggerLevel


public final void setFftMode(boolean on)
{
if (mode == 1)
	sendCommand(new byte[] {106, 16, (byte) (on ? 1 : 0), 0}, 4);
}// end of setFftMode


/**
 Reads the given number of 16-character calibration blocks from the device.
 Returns null unless every block was received.
 **/
public final char[] readCalibration(int count)
{
waiting = true;
char[] buf = new char[count << 4];
boolean success = false;
for (int i = 0; i < count; i++)
	{
	sendCommand(new byte[] {106, 20, -64, (byte) i}, 4);
	success = waitForValue(19, 3);
	if (!success) break;
	System.arraycopy(packetBuilder.data, 0, buf, i << 4, 16);
	}// end of for i
releaseWait();

return success ? buf : null;
}// end of readCalibration


public final void disconnect()
{
stopThread();
if (transport != null)
  {
  transport.setCallback(null);
  transport.close();
  }// end of if trans
}// end of disconnect


public final void updateMode(int newMode)
{
if (mode != newMode)
	{
	mode= newMode;
	clearShadow();
	onModeChanged(mode);
	onSourceChanged(mode);
	}// end of if
}// end of updateMode


public final void shutdown()
{
stopThread();
if (transport != null)
	{
	transport.close();
	clearShadow();
	}// end of if
}// end of shutdown


public final void stopThread()
{
if (remoteSensor && isDeviceReady())
	sendCommand(new byte[] {106, 17, 0, 0}, 4);
else if (worker != null)
	{
	worker.requestStop();
	boolean retry = true;
	while (retry)
		{
		try
			{
			worker.join();
			retry = false;
			}
		catch (InterruptedException e) {}
		}// end of while retry
	worker = null;
	}// end of if worker
updateMode(-1);
}// end of stopThread


protected final void clearShadow()
{
Arrays.fill(shadowRegisters, (byte) 0);
halted = true;
}// end of clearShadow


public final void commitShadow()
{
for (int i = 0; i < shadowRegisters.length; ++i)
	shadowRegisters[i] = registers[i];
}// end of commitShadow


public final void startDevice()
{
sendCommand(new byte[] {106, 12, 0, 0}, 4);
halted = false;
}// end of startDevice


public final void applyChanges()
{
if (deferred)
	{
	onRefresh();
	try
		{
		Thread.sleep(100);
		}
	catch (InterruptedException e)
		{
		e.printStackTrace();
		}
	}// end of if deferred
writeRegister((byte)111, 0, 0);
flushRegisters();
if (halted || OscState.model.isSingle()) startDevice();
}// end of applyChanges


public final void holdChanges()
{
writeRegister((byte)111, 1, 0);
flushRegisters();
if (isRollMode() || isSingleShot()) haltDevice();
}// end of holdChanges


public final void requestBattery()
{
sendCommand(new byte[] {106, 13, 0, 0}, 4);
}// end of requestBattery


/**
Queues the packet on the worker, or sends it directly when no worker runs.
**/
protected final void sendCommand(byte[] packet, int windex)
{
if (worker != null) worker.enqueue(packet);
else if (!suppressed && transport != null)
	transport.send(packet, 4);
}// end of sendCommand


public final void releaseWait()
{
waiting = false;
synchronized (lock)
	{
	awaitingResponse = false;
	lock.notify();
	}// end of synchronized
}// end of releaseWait


public final boolean readBattery(BatteryStatus battery)
{
boolean ok = true;
waiting = true;

requestBattery();
if (waitForValue(0x10, 2))
	battery.update(packetBuilder.getBatteryInfo());
else ok = false;
releaseWait();
return ok;
}// end of readBattery


/**
 Returns true if the transport reports state 3.
 **/
public final boolean isDeviceReady()
{
return transport != null && transport.getState() == 3;
}// end of isDeviceReady


public final int readFirmwareVersion()
{
int value = -1;

waiting = true;
sendCommand(new byte[] {106, 14, 0, 0}, 4);
if (waitForValue(0x12, 3))
	{
	value = packetBuilder.status;
	deviceType = packetBuilder.value;
	}// end of if
releaseWait();
	
return value;
}// end of readFirmwareVersion


/**
 Contacts the device to receive serial number.
 **/
public final char[] readSerialNumber()
{
char buff[]= new char[0x08];
waiting = true;
	
sendCommand(new byte[] {106, 15, 0, 0}, 4);
if (waitForValue(0x13, 3))
	System.arraycopy(packetBuilder.data, 0, buff, 0, 0x08);
	
releaseWait();
	
return buff;
}// end of readSerialNumber


	/**
	* Sends a stop command up to six times until the device confirms it.
	*/
	public final boolean stopWithRetries()
	{
	boolean success =false;
	waiting = true;
	
	for (int i= 0; i< 6; i++)
		{
		transport.abort();	// stop transfers
		haltDevice();
		success = waitForValue(0x11, 2);
		if (success) break;
		}// end of for i
	releaseWait();
	
	return success;
	}// end of stopWithRetries


public final void setCalibrationMode(boolean on)
{
suppressed = on;
}// end of setCalibrationMode


public final int getDeviceType()
{
	
	if (deviceType == 0) readFirmwareVersion();
	
	return deviceType;
}// end of getDeviceType


public final int getMode()
{
return mode;
}// end of  mode


public final String getModeName()
{
String name = "";

switch (mode)
	{
	case 3:		name = "ACCEL_DS";	break;
	case 1:		name = "MIC_DS";	break;
	case 2:		name = "DEMO_DS";	break;
	case 0:		
	default: name = "";	break;
	}// end of switch by code

return name;
}// end of getModeName


}// end of class OscDevice
