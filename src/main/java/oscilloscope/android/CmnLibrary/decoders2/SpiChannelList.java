/*
 * Holds the SPI decoder's clock channel descriptor as the single entry of a channel list.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.ArrayList;
import java.util.HashMap;

final class SpiChannelList extends ArrayList<HashMap<String, String>> {
    private SpiDecoder owner;

    SpiChannelList(SpiDecoder decoder) {
        owner = decoder;
        add(new SpiClockChannel(this));
    }
}
