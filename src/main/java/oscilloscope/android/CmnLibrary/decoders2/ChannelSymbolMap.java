/*
 * Maps the NecDecoder annotation keys ADDRESS, ADDRESS#, COMMAND and COMMAND# to Response objects
 * with ids 6, 7, 8 and 9, each carrying long, medium and short labels and owned by the given
 * decoder.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

import oscilloscope.android.CmnLibrary.Response;

final class ChannelSymbolMap extends HashMap<String, Response> {
    private NecDecoder owner;

    ChannelSymbolMap(NecDecoder parent) {
        owner = parent;
        put("ADDRESS", (new Response(
                owner,
                6,
                (new String[]{"Address", "ADDR", "A"})
        )));
        put("ADDRESS#", (new Response(
                owner,
                7,
                (new String[]{"Address#", "ADDR#", "A#"})
        )));
        put("COMMAND", (new Response(
                owner,
                8,
                (new String[]{"Command", "CMD", "C"})
        )));
        put("COMMAND#", (new Response(
                owner,
                9,
                (new String[]{"Command#", "CMD#", "C#"})
        )));
    }
}
