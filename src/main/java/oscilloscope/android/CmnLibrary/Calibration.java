package oscilloscope.android.CmnLibrary;

/**
Calibration data, parsed from a 32-byte block whose last byte is a checksum.
**/
public final class Calibration
{
private static char[] crcTable = new char[256];
static
{
// CRC-8, polynomial 0x07 (x^8 + x^2 + x + 1), most significant bit first
for (int i = 0; i < 256; i++)
	{
	int crc = i;
	for (int bit = 0; bit < 8; bit++)
		crc = (crc & 0x80) != 0 ? (crc << 1 ^ 0x07) & 0xFF : crc << 1;
	crcTable[i] = (char) crc;
	}
}
public static short triggerCode= 8;
public static float scale= 1;

private float rangeHigh= 18600;
private float rangeLow= 2700;
private float targetLevel= 50;
private float offset= 362;
private float offsets[] = {-45,-45,-45,-45,-45,-45,-45};
private float gains[] = {1f,1f,1f,1f,1f,1f,1f};
private float gain = 1f;


public Calibration()
{
for (int i = 0; i < offsets.length; i++)
  {
  offsets[i] = -45;
  gains[i] = 1;
  }// end for i

}// end of constructor Calibration


public final int computeLevel(int num, int i)
{
	gain = gains[i];
	float slope =  (targetLevel - offset) / (((rangeHigh / 100f) * gain) - ((rangeLow / 100f) * gain));
	return (int)Math.round((200 - num - ((rangeLow / 100f) * gain)) * slope + offset + (offsets[i] * slope + -2));
}// end of computeLevel


public final boolean parseCalibration(byte[] data)
{
short checksum = (short)(data[31] & 0xff);//read checksum

//check checksum
short crc = 0xff;
for (int i = 0; i < data.length - 1; ++i) crc = (short)crcTable[crc ^ data[i] & 0xFF];
if (checksum != crc) return false;

byte[] temp = new byte[2]; 

temp[0] = data[1];
temp[1] = data[0];
offset = PacketBuilder.decodeWord(temp);
temp[0] = data[3];
temp[1] = data[2];
targetLevel = PacketBuilder.decodeWord(temp);
temp[0] = data[5];
temp[1] = data[4];
rangeLow = PacketBuilder.decodeWord(temp);
temp[0] = data[7];
temp[1] = data[6];
rangeHigh = PacketBuilder.decodeWord(temp);

//channel offsets
for (int i = 0; i < offsets.length; ++i)
{
offsets[offsets.length -1 - i] = data[i + 8];
}

scale = 1f + data[15]*0.0015625f;

int idx = 17;
for (int i = 0; i < gains.length && idx < 30; ++i, idx += 2)
{
temp[0] = data[idx];
temp[1] = data[idx - 1];
gains[gains.length - 1 - i] = PacketBuilder.decodeWord(temp) / 30000f;
}

return true;
}// end of parseCalibration


}// end of class Calibration
