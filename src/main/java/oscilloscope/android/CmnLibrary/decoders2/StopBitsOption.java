/*
 * Describes the UART stop bits option: id num_stop_bits, default 1.0, values 0.0, 0.5, 1.0 and 1.5
 * kept as strings.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class StopBitsOption extends HashMap<String, String[]> {
    private UartOptionList owner;

    StopBitsOption(UartOptionList optionList) {
        owner = optionList;
        put("id", new String[] {"num_stop_bits"});
        put("desc", new String[] {"Stop bits"});
        put("default", new String[] {"1.0"});
        put("values", new String[] {"0.0","0.5","1.0","1.5"});
    }
}
