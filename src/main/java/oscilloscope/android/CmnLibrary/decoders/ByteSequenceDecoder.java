/*
 * Recognizes two-byte frames: decode(byte) takes 0xFF or 0x06 as a first byte and asks for two
 * bytes, then decode(byte[]) confirms length 2 or returns 0.
 */
package oscilloscope.android.CmnLibrary.decoders;

import oscilloscope.android.CmnLibrary.OscDevice;
import oscilloscope.android.CmnLibrary.FrameDecoder;

public final class ByteSequenceDecoder extends FrameDecoder
{
  public ByteSequenceDecoder(OscDevice device)
  {
    super(device);
  }
  
  @Override
  public final int decode(byte data)
  {
    if ((data != -1) && (data != 6)) {
      return -1;
    }
    return 2;
  }
  
  @Override
  public final int decode(byte[] data)
  {
    frameLength = 0;
    if (data[0] == -1) {
      // The mask is nonzero exactly when data[1] is negative, because the byte is sign-extended to
      // int.
      if ((data[1] & 0xFFFFFF80) != 0) {
        frameLength = 2;
      }
    } else if ((data[0] == 6) && (data[1] == 0)) {
      frameLength = 2;
    }
    return frameLength;
  }
}
