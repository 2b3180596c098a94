package oscilloscope.android.CmnLibrary.decoders2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Second channel list for the 1-Wire decoder, holding only the PWR pin.
 */
final class OneWirePowerChannels extends ArrayList<HashMap<String, String>> {
    private OneWireDecoder owner = null;

    OneWirePowerChannels(OneWireDecoder owner) {
        super();
        this.owner = owner;
        add(new PwrChannel(this));
    }
}
