/*
 * Describes the UART parity type option: id parity_type, default none, values none, odd, even,
 * zero and one, matched by UartDecoder's parity branch.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class ParityTypeOption extends HashMap<String, String[]>  {
    private UartOptionList owner;

    ParityTypeOption(UartOptionList optionList) {
        owner = optionList;
        put("id", new String[] {"parity_type"});
        put("desc", new String[] {"Parity type"});
        put("default", new String[] {"none"});
        put("values", new String[] {"none","odd","even","zero","one"});
    }
}
