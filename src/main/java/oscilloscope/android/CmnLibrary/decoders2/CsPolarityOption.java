/*
 * Describes the SPI chip-select polarity option under fixed keys: id cs_polarity, default
 * active-low, allowed values active-low and active-high.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class CsPolarityOption extends HashMap<String, String[]> {
    private SpiOptionList owner;

    CsPolarityOption(SpiOptionList optionList) {
        owner = optionList;
        put("id", new String[] {"cs_polarity"});
        put("desc", new String[] {"CS# polarity"});
        put("default", new String[] {"active-low"});
        put("values", new String[] {"active-low", "active-high"});
    }
}
