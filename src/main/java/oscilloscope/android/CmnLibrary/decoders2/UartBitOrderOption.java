/*
 * Describes the UART bit order option: id bit_order, default lsb-first; UartDecoder shifts right
 * for lsb-first and left otherwise.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class UartBitOrderOption extends HashMap<String, String[]> {
    private UartOptionList owner;

    UartBitOrderOption(UartOptionList optionList) {
        owner = optionList;
        put("id", new String[] {"bit_order"});
        put("desc", new String[] {"Bit order"});
        put("default", new String[] {"lsb-first"});
        put("values", new String[] {"lsb-first","msb-first"});
    }
}
