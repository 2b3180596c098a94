/*
 * Describes the UART TX inversion option: id invert_tx, default no; UartDecoder inverts TX samples
 * only when it reads yes.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class InvertTxOption extends HashMap<String, String[]> {
    private UartOptionList owner;

    InvertTxOption(UartOptionList optionList) {
        owner = optionList;
        put("id", new String[] {"invert_tx"});
        put("desc", new String[] {"Invert TX?"});
        put("default", new String[] {"no"});
        put("values", new String[] {"yes", "no"});
    }
}
