/*
 * Builds the UART decoder's nine option descriptors in a fixed order: baud rate, data bits, parity
 * type and check, stop bits, bit order, format, and RX and TX inversion.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.ArrayList;
import java.util.HashMap;

final class UartOptionList extends ArrayList<HashMap<String, String[]>> {
    private UartDecoder owner;

    UartOptionList(UartDecoder decoder) {
        owner = decoder;
        add(new BaudRateOption(this));
        add(new DataBitsOption(this));
        add(new ParityTypeOption(this));
        add(new ParityCheckOption(this));
        add(new StopBitsOption(this));
        add(new UartBitOrderOption(this));
        add(new UartFormatOption(this));
        add(new InvertRxOption(this));
        add(new InvertTxOption(this));
    }
}
