/*
 * Lists the SPI decoder's data channel descriptors in a fixed order, MISO, then MOSI, then
 * chip-select.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.ArrayList;
import java.util.HashMap;

final class SpiDataChannelList extends ArrayList<HashMap<String, String>> {
    private SpiDecoder owner;

    SpiDataChannelList(SpiDecoder decoder) {
        owner = decoder;
        add(new MisoChannel(this));
        add(new MosiChannel(this));
        add(new CsChannel(this));
    }
}
