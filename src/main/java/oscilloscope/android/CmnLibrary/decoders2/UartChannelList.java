/*
 * Lists the UART input channel descriptors, RX first and TX second, matching UartDecoder's
 * per-line array slots.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.ArrayList;
import java.util.HashMap;

final class UartChannelList extends ArrayList<HashMap<String, String>> {
    private UartDecoder owner;

    UartChannelList(UartDecoder decoder) {
        owner = decoder;
        add(new RxChannel(this));
        add(new TxChannel(this));
    }
}
