/*
 * Describes the cnt_overdrive_slot option. It is the overdrive-mode data slot length in
 * microseconds, default 7. Unlike the other timing options, its range is 1 to 1000.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class CntOverdriveSlotOption extends HashMap<String, String[]> {
    private OneWireOptions owner = null;

    CntOverdriveSlotOption(OneWireOptions owner) {
        super();
        this.owner = owner;
        put("id", new String[]{"cnt_overdrive_slot"});
        put("desc", new String[]{"Overdrive mode data slot time (μs)"});
        put("default", new String[]{"7"});
        put("range", new String[]{"1", "1000"});
    }
}
