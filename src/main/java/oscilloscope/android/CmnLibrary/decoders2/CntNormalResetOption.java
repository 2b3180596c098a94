/*
 * Describes the cnt_normal_reset option in microseconds, default 480, range 1 to 1000000. Its
 * count is both the low length that marks a reset and the reset slot length.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class CntNormalResetOption extends HashMap<String, String[]> {
    private OneWireOptions owner = null;

    CntNormalResetOption(OneWireOptions owner) {
        super();
        this.owner = owner;
        put("id", new String[]{"cnt_normal_reset"});
        put("desc", new String[]{"Normal mode reset time (μs)"});
        put("default", new String[]{"480"});
        put("range", new String[]{"1", "1000000"});
    }
}
