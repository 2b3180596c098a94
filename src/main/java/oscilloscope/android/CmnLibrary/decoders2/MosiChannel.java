/*
 * Describes the SPI MOSI input channel as plain strings: id mosi, shown name MOSI, and a one-line
 * description.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class MosiChannel extends HashMap<String, String> {
    private SpiDataChannelList owner;

    MosiChannel(SpiDataChannelList dataChannelList) {
        owner = dataChannelList;
        put("id", "mosi");
        put("name", "MOSI");
        put("desc", "Master out, slave in");
    }
}
