/*
 * Describes the UART data bits option: id num_data_bits, default 8, values 5 to 9, which
 * UartDecoder parses as an integer.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class DataBitsOption extends HashMap<String, String[]> {
    private UartOptionList owner;

    DataBitsOption(UartOptionList optionList) {
        owner = optionList;
        put("id", new String[] {"num_data_bits"});
        put("desc", new String[] {"Data bits"});
        put("default", new String[] {"8"});
        put("values", new  String[] {"5","6","7","8","9"});
    }
}
