/*
 * Describes the SPI chip-select input channel as plain strings: id cs, shown name CS#, and a
 * description.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class CsChannel extends HashMap<String, String> {
    private SpiDataChannelList owner;

    CsChannel(SpiDataChannelList dataChannelList) {
        owner = dataChannelList;
        put("id", "cs");
        put("name", "CS#");
        put("desc", "Chip-select");
    }
}
