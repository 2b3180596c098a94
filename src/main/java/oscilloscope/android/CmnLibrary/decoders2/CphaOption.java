/*
 * Describes the SPI clock phase option under fixed keys: id cpha, default 0, allowed values 0 and
 * 1, all held as strings.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class CphaOption extends HashMap<String, String[]> {
    private SpiOptionList owner;

    CphaOption(SpiOptionList optionList) {
        owner = optionList;
        put("id", new String[] {"cpha"});
        put("desc", new String[] {"Clock phase"});
        put("default", new String[] {"0"});
        put("values", new String[] {"0","1"});
    }
}
