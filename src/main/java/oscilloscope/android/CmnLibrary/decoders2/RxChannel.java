/*
 * Describes the UART receive input channel as plain strings: id rx, shown name RX, and a
 * description.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class RxChannel extends HashMap<String, String> {
    private UartChannelList owner;

    RxChannel(UartChannelList channelList) {
        owner = channelList;
        put("id", "rx");
        put("name", "RX");
        put("desc", "UART receive line");
    }
}
