/*
 * Describes the cnt_overdrive_bit option. It is the overdrive-mode bit sample point in
 * microseconds, default 2, range 1 to 1000000. It is converted to samples in reset().
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class CntOverdriveBitOption extends HashMap<String, String[]> {
    private OneWireOptions owner = null;

    CntOverdriveBitOption(OneWireOptions owner) {
        super();
        this.owner = owner;
        put("id", new String[]{"cnt_overdrive_bit"});
        put("desc", new String[]{"Overdrive mode sample bit time (μs)"});
        put("default", new String[]{"2"});
        put("range", new String[]{"1", "1000000"});
    }
}
