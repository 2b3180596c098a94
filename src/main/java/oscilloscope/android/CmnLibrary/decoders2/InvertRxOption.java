/*
 * Describes the UART RX inversion option: id invert_rx, default no; UartDecoder inverts RX samples
 * only when it reads yes.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class InvertRxOption extends HashMap<String, String[]> {
    private UartOptionList owner;

    InvertRxOption(UartOptionList optionList) {
        owner = optionList;
        put("id", new String[] {"invert_rx"});
        put("desc", new String[] {"Invert RX?"});
        put("default", new String[] {"no"});
        put("values", new String[] {"yes","no"});
    }
}
