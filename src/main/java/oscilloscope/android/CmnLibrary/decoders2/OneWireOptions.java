package oscilloscope.android.CmnLibrary.decoders2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * User options for the 1-Wire decoder: the overdrive switch, then eight microsecond times that
 * reset() turns into sample counts.
 */
final class OneWireOptions extends ArrayList<HashMap<String, String[]>> {
    private OneWireDecoder owner = null;

    OneWireOptions(OneWireDecoder owner) {
        super();
        this.owner = owner;
        add(new OverdriveOption(this));
        add(new CntNormalBitOption(this));
        add(new CntNormalSlotOption(this));
        add(new CntNormalPresenceOption(this));
        add(new CntNormalResetOption(this));
        add(new CntOverdriveBitOption(this));
        add(new CntOverdriveSlotOption(this));
        add(new CntOverdrivePresenceOption(this));
        add(new CntOverdriveResetOption(this));
    }
}
