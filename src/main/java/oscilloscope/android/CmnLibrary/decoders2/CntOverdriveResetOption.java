/*
 * Describes the cnt_overdrive_reset option in microseconds, default 48, range 1 to 1000000. It is
 * used for both reset detection and reset slot length in overdrive mode.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class CntOverdriveResetOption extends HashMap<String, String[]> {
    private OneWireOptions owner = null;

    CntOverdriveResetOption(OneWireOptions owner) {
        super();
        this.owner = owner;
        put("id", new String[]{"cnt_overdrive_reset"});
        put("desc", new String[]{"Overdrive mode reset time (μs)"});
        put("default", new String[]{"48"});
        put("range", new String[]{"1", "1000000"});
    }
}
