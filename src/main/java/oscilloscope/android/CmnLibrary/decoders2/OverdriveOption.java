package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

/**
 * Yes/no switch; decodeData compares it with "yes" to choose which sample-rate warnings apply, and
 * reset() to take the overdrive counts for the bit, slot, presence and reset timing.
 */
final class OverdriveOption extends HashMap<String, String[]> {
    private OneWireOptions owner = null;

    OverdriveOption(OneWireOptions owner) {
        super();
        this.owner = owner;
        put("id", new String[]{"overdrive"});
        put("desc", new String[]{"Overdrive mode"});
        put("default", new String[]{"no"});
        put("values", new String[]{"yes", "no"});
    }
}
