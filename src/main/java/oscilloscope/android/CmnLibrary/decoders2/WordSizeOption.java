/*
 * Describes the SPI word size option, id wordsize with default 8, giving a range from 1 to 64
 * instead of a value list.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class WordSizeOption extends HashMap<String, String[]> {
    private SpiOptionList owner;

    WordSizeOption(SpiOptionList optionList) {
        owner = optionList;
        put("id", new String[] {"wordsize"});
        put("desc", new String[] {"Word size"});
        put("default", new String[] {"8"});
        put("range", new String[] {"1","64"});
    }
}
