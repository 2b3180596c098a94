/*
 * Describes the cnt_overdrive_presence option. It is the overdrive-mode delay in microseconds
 * after a reset pulse before presence is read, default 10, range 1 to 1000000.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class CntOverdrivePresenceOption extends HashMap<String, String[]> {
    private OneWireOptions owner = null;

    CntOverdrivePresenceOption(OneWireOptions owner) {
        super();
        this.owner = owner;
        put("id", new String[]{"cnt_overdrive_presence"});
        put("desc", new String[]{"Overdrive mode sample presence time (μs)"});
        put("default", new String[]{"10"});
        put("range", new String[]{"1", "1000000"});
    }
}
