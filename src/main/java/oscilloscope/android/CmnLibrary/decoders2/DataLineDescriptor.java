/*
 * Describes the decoder's single input line as a string map with id "ir", name "IR" and a
 * description.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class DataLineDescriptor extends HashMap<String, String> {
    private DescriptorList owner; // DescriptorList.this

    DataLineDescriptor(DescriptorList parent) {
        owner = parent;
        put("id", "ir");
        put("name", "IR");
        put("desc", "Data line");
    }
}
