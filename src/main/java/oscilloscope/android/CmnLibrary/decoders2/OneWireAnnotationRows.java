/*
 * Places the 1-Wire annotation types in three rows. Bits, resets and presence (0, 2, 3) go under
 * Bits, the overdrive notice (4) under Info, and timing messages (1) under Warnings.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.ArrayList;

import oscilloscope.android.CmnLibrary.DecoderConfig;

final class OneWireAnnotationRows extends ArrayList<DecoderConfig> {
    private OneWireDecoder owner = null;

    OneWireAnnotationRows(OneWireDecoder owner) {
        super();
        this.owner = owner;
        add(new DecoderConfig(owner, "bits", "Bits", new int[]{0, 2, 3}));
        add(new DecoderConfig(owner, "info", "Info", new int[]{4}));
        add(new DecoderConfig(owner, "warnings", "Warnings", new int[]{1}));
    }
}
