/*
 * Describes the UART data format option: id format, default ascii, values ascii, dec, hex, oct and
 * bin, matched by takeDataBit's formatting.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class UartFormatOption extends HashMap<String, String[]> {
    private UartOptionList owner;

    UartFormatOption(UartOptionList optionList) {
        owner = optionList;
        put("id", new String[] {"format"});
        put("desc", new String[] {"Data format"});
        put("default", new String[] {"ascii"});
        put("values", new String[] {"ascii","dec","hex","oct","bin"});
    }
}
