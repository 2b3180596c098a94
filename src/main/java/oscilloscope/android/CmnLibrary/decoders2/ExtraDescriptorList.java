/*
 * Holds NecDecoder's option descriptors; construction adds a single PolarityOption built with this
 * list as its parent.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.ArrayList;
import java.util.HashMap;

final class ExtraDescriptorList extends ArrayList<HashMap<String, String[]>> {
    private NecDecoder owner;

    ExtraDescriptorList(NecDecoder parent) {
        owner = parent;
        add(new PolarityOption(this));
    }
}
