/*
 * Describes the cnt_normal_slot option. It is the normal-mode data slot length in microseconds,
 * default 60, range 1 to 1000000. It is measured from the slot's falling edge.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class CntNormalSlotOption extends HashMap<String, String[]> {
    private OneWireOptions owner = null;

    CntNormalSlotOption(OneWireOptions owner) {
        super();
        this.owner = owner;
        put("id", new String[]{"cnt_normal_slot"});
        put("desc", new String[]{"Normal mode data slot time (μs)"});
        put("default", new String[]{"60"});
        put("range", new String[]{"1", "1000000"});
    }
}
