/*
 * Describes the UART transmit input channel as plain strings: id tx, shown name TX, and a
 * description.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class TxChannel extends HashMap<String, String> {
    private UartChannelList owner;

    TxChannel(UartChannelList channelList) {
        owner = channelList;
        put("id", "tx");
        put("name", "TX");
        put("desc", "UART transmit line");
    }
}
