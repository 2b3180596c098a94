/*
 * Lists the single channel of the 1-Wire decoder's first group, the OWR signal line whose samples
 * decodeData reads.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.ArrayList;
import java.util.HashMap;

final class OneWireChannels extends ArrayList<HashMap<String, String>> {
    private OneWireDecoder owner = null;

    OneWireChannels(OneWireDecoder owner) {
        super();
        this.owner = owner;
        add(new OwrChannel(this));
    }
}
