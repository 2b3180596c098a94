/*
 * Describes the SPI clock polarity option under fixed keys: id cpol, default 0, allowed values 0
 * and 1, all held as strings.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class CpolOption extends HashMap<String, String[]> {
    private SpiOptionList owner;

    CpolOption(SpiOptionList optionList) {
        owner = optionList;
        put("id", new String[] {"cpol"});
        put("desc", new String[] {"Clock polarity"});
        put("default", new String[] {"0"});
        put("values", new String[] {"0","1"});
    }
}
