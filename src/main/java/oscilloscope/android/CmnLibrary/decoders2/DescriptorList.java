/*
 * Holds NecDecoder's channel descriptors; construction adds one data-line entry, so the list
 * starts with exactly one element.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.ArrayList;
import java.util.HashMap;

final class DescriptorList extends ArrayList<HashMap<String, String>> {
    private NecDecoder owner; // NecDecoder.this

    DescriptorList(NecDecoder parent) {
        owner = parent;
        add(new DataLineDescriptor(this));
    }
}
