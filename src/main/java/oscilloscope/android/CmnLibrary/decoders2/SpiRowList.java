/*
 * Lists the SPI annotation rows, each pairing a row id and label with an array of annotation
 * indexes: MISO data 0, MOSI data 1, MISO bits 2, MOSI bits 3, other 4.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.ArrayList;

import oscilloscope.android.CmnLibrary.DecoderConfig;

final class SpiRowList extends ArrayList<DecoderConfig> {
    private SpiDecoder owner;

    SpiRowList(SpiDecoder decoder) {
        owner = decoder;
        add(new DecoderConfig(owner, "miso-data", "MISO data", new int[]{0}));
        add(new DecoderConfig(owner, "miso-bits", "MISO bits", new int[]{2}));
        add(new DecoderConfig(owner, "mosi-data", "MOSI data", new int[]{1}));
        add(new DecoderConfig(owner, "mosi-bits", "MOSI bits", new int[]{3}));
        add(new DecoderConfig(owner, "other", "Other", new int[] {4}));
    }
}
