/*
 * Describes the SPI data format option: id format, default ascii, values ascii, dec, hex, oct and
 * bin, wrapped in string arrays.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class SpiDataFormatOption extends HashMap<String, String[]> {
    private SpiOptionList owner;

    SpiDataFormatOption(SpiOptionList optionList) {
        owner = optionList;
        put("id", new String[] {"format"});
        put("desc", new String[] {"Data format"});
        put("default", new String[] {"ascii"});
        put("values", new String[] {"ascii", "dec", "hex", "oct", "bin"});
    }
}
