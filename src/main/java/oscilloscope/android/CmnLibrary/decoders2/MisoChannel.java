/*
 * Describes the SPI MISO input channel as plain strings: id miso, shown name MISO, and a one-line
 * description.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class MisoChannel extends HashMap<String, String> {
    private SpiDataChannelList owner;

    MisoChannel(SpiDataChannelList dataChannelList) {
        owner = dataChannelList;
        put("id", "miso");
        put("name", "MISO");
        put("desc", "Master in, slave out");
    }
}
