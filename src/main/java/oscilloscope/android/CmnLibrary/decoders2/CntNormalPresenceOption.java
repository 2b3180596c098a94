/*
 * Describes the cnt_normal_presence option. It is the normal-mode delay in microseconds after the
 * reset pulse ends before presence is read, default 75, range 1 to 1000000.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class CntNormalPresenceOption extends HashMap<String, String[]> {
    private OneWireOptions owner = null;

    CntNormalPresenceOption(OneWireOptions owner) {
        super();
        this.owner = owner;
        put("id", new String[]{"cnt_normal_presence"});
        put("desc", new String[]{"Normal mode sample presence time (μs)"});
        put("default", new String[]{"75"});
        put("range", new String[]{"1", "1000000"});
    }
}
