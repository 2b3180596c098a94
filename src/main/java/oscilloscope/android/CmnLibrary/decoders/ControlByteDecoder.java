/*
 * Works out the length of frames that begin with 0xFF from the bits of their second byte.
 * decode(byte) asks for two bytes after an 0xFF. decode(byte[]) returns the full length, which for
 * sample frames depends on the device mode, the resolution, the sample bits and the auto state.
 */
package oscilloscope.android.CmnLibrary.decoders;

import oscilloscope.android.CmnLibrary.OscDevice;
import oscilloscope.android.CmnLibrary.OscState;
import oscilloscope.android.CmnLibrary.FrameDecoder;

public final class ControlByteDecoder extends FrameDecoder
{
  public ControlByteDecoder(OscDevice osc)
  {
    super(osc);
  }
  
  @Override
  public final int decode(byte data)
  {
    if (data == -1) {
      return 2;
    }
    return -1;
  }
  
  /**
   * Reads data[0] and data[1], so the array needs at least two bytes. The frame length stays 0 for any
   * unmatched pattern.
   */
  @Override
  public final int decode(byte[] data)
  {
    frameLength = 0;
    if (data[0] == -1)
    {
      int bpc = 1;int cc;
      // cc becomes 3 when bit 0x40 is set and the high nibble is not 0xF, otherwise 2.
      if (((data[1] & 0xF0) != 240) && ((data[1] & 0x40) != 0)) {
        cc = 3;
      } else {
        cc = 2;
      }
      // The checks run in order, so a byte with both 0x10 and 0x01 set gives 4 before the plain
      // 0x10 case is reached.
      if ((data[1] & 0xFFFFFF80) != 0) {
        frameLength = 2;
      } else if (((data[1] & 0x11) == 17) || ((data[1] & 0x14) == 20)) {
        frameLength = 4;
      } else if ((data[1] & 0x12) == 18) {
        frameLength = 18;
      } else if ((data[1] & 0x10) != 0)
      {
        if ((device.transport == null) || (device.getMode() != 1)) {
          bpc = cc;
        }
        // Returns 0 here, since frameLength has not been set yet.
        if ((!OscState.model.isAuto()) || (device.config.sampleBits < 16)) {
          return frameLength;
        }
        frameLength = (2 + 2 * bpc);
      }
      else if ((data[1] & 0x20) != 0) {
        frameLength = 1032;
      } else {
        // cc drops to 1 only in mode 1 with a transport present and high resolution off.
        if ((device.transport != null) && (device.getMode() == 1) && (!device.config.highResolution)) {
          cc = 1;
        }
        if ((data[1] & 0x1) != 0) {
          // Example: cc 2 gives 4 + 2 * 2 * 1024 = 4100 bytes, and cc 1 gives 2052.
          frameLength = (4 + 2 * cc * 1024);
        } else if (OscState.model.isAuto() && (device.config.sampleBits < 16)) {
          frameLength = (4 + 2 * cc * 256);
        }
      }
    }
    return frameLength;
  }
}
