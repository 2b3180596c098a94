/*
 * Describes the cnt_normal_bit option. It is the normal-mode bit sample point in microseconds,
 * default 15, range 1 to 1000000. OneWireDecoder.reset() turns it into a sample count.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class CntNormalBitOption extends HashMap<String, String[]> {
    private OneWireOptions owner = null;

    CntNormalBitOption(OneWireOptions owner) {
        super();
        this.owner = owner;
        put("id", new String[]{"cnt_normal_bit"});
        put("desc", new String[]{"Normal mode sample bit time (μs)"});
        put("default", new String[]{"15"});
        put("range", new String[]{"1", "1000000"});
    }
}
