package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

/**
 * Describes the signal line; decodeData finds its channel index through the id "owr".
 */
final class OwrChannel extends HashMap<String, String> {
    private OneWireChannels owner = null;

    OwrChannel(OneWireChannels owner) {
        super();
        this.owner = owner;
        put("id", "owr");
        put("name", "OWR");
        put("desc", "1-Wire signal line");
    }
}
