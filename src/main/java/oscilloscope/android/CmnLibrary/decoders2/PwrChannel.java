package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

/**
 * Describes the power pin under id "pwr"; decodeData parses its index but reads no samples from
 * it.
 */
final class PwrChannel extends HashMap<String, String> {
    private OneWirePowerChannels owner = null;

    PwrChannel(OneWirePowerChannels owner) {
        super();
        this.owner = owner;
        put("id", "pwr");
        put("name", "PWR");
        put("desc", "1-Wire power supply pin");
    }
}
