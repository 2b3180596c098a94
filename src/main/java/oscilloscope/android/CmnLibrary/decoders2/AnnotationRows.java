/*
 * Sets up four display rows for the NecDecoder owner's annotation types: types 0 to 4 go under
 * Bits, 5 to 10 under Fields, 11 under Remote and 12 under Warnings.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.ArrayList;

import oscilloscope.android.CmnLibrary.DecoderConfig;

final class AnnotationRows extends ArrayList<DecoderConfig> {
    private NecDecoder owner = null;

    AnnotationRows(NecDecoder owner) {
        super();
        this.owner = owner;
        add(new DecoderConfig(owner, "bits", "Bits", new int[]{0, 1, 2, 3, 4}));
        add(new DecoderConfig(owner, "fields", "Fields", new int[]{5, 6, 7, 8, 9, 10}));
        add(new DecoderConfig(owner, "remote", "Remote", new int[]{11}));
        add(new DecoderConfig(owner, "warnings", "Warnings", new int[]{12}));
    }
}
