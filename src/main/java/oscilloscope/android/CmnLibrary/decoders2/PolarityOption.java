package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

/**
 * Option map for the "polarity" setting; every field, even a single value, is stored as a String
 * array.
 */
final class PolarityOption extends HashMap<String, String[]> {
    private ExtraDescriptorList owner = null;

    PolarityOption(ExtraDescriptorList owner) {
        super();
        this.owner = owner;
        put("id", new String[]{"polarity"});
        put("desc", new String[]{"Polarity"});
        put("default", new String[]{"active-low"});
        put("values", new String[]{"active-low", "active-high"});
    }
}
