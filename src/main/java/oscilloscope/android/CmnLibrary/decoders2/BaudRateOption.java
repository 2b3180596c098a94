package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

/**
 * UART baud rate. The decoder parses it as a float, so every value but "custom" is numeric.
 */
final class BaudRateOption extends HashMap<String, String[]> {
    private UartOptionList owner;

    BaudRateOption(UartOptionList optionList) {
        owner = optionList;
        put("id", new String[] {"baudrate"});
        put("desc", new String[] {"Baud rate"});
        put("default", new String[] {"115200"});
        put("values", new String[] {"1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200", "custom"});
    }
}
