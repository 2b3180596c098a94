/*
 * Maps each CAN annotation id to a readable description, covering frame delimiters, the three
 * identifier forms, control bits, the CRC and ACK fields, stuff bits, warnings and single bits.
 * Lookup is by key only, since a HashMap keeps no insertion order. The owning decoder is stored
 * with it.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class CanAnnotationNames extends HashMap<String, String> {
    private CanDecoder owner;

    CanAnnotationNames(CanDecoder canDecoder) {
        owner = canDecoder;

        put("data", "CAN payload data");
        put("sof", "Start of frame");
        put("eof", "End of frame");
        put("id", "Identifier");
        put("ext-id", "Extended identifier");
        put("full-id", "Full identifier");
        put("ide", "Identifier extension bit");
        put("reserved-bit", "Reserved bit 0 and 1");
        put("rtr", "Remote transmission request");
        put("srr", "Substitute remote request");
        put("dlc", "Data length count");
        put("crc-sequence", "CRC sequence");
        put("crc-delimiter", "CRC delimiter");
        put("ack-slot", "ACK slot");
        put("ack-delimiter", "ACK delimiter");
        put("stuff-bit", "Stuff bit");
        put("warnings", "Human-readable warnings");
        put("bit", "Bit");
    }
}
