/*
 * Describes the UART parity check option: id parity_check, default yes, values yes and no, each
 * wrapped in a string array.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class ParityCheckOption extends HashMap<String, String[]> {
    private UartOptionList owner;

    ParityCheckOption(UartOptionList optionList) {
        owner = optionList;
        put("id", new String[] {"parity_check"});
        put("desc", new String[] {"Check parity?"});
        put("default", new String[] {"yes"});
        put("values", new String[] {"yes", "no"});
    }
}
