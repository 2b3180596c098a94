/*
 * Describes the SPI clock input channel as plain strings: id clk, shown name CLK, and a
 * description.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class SpiClockChannel extends HashMap<String, String> {
    private SpiChannelList owner;

    SpiClockChannel(SpiChannelList channelList) {
        owner = channelList;
        put("id", "clk");
        put("name", "CLK");
        put("desc", "Clock");
    }
}
