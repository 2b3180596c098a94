/*
 * Describes the SPI bit order option as string arrays under fixed keys: id bitorder, default
 * msb-first, allowed values msb-first and lsb-first.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class BitOrderOption extends HashMap<String, String[]>{
    private SpiOptionList owner;

    BitOrderOption(SpiOptionList optionList) {
        owner = optionList;
        put("id", new String[] {"bitorder"});
        put("desc", new String[] {"Bit order"});
        put("default", new String[] {"msb-first"});
        put("values", new String[] {"msb-first","lsb-first"});
    }
}
