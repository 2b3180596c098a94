/*
 * Builds the SPI decoder's six option descriptors in a fixed order: chip-select polarity, clock
 * polarity, clock phase, bit order, word size and data format.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.ArrayList;
import java.util.HashMap;

final class SpiOptionList extends ArrayList<HashMap<String, String[]>> {
    private SpiDecoder owner;

    SpiOptionList(SpiDecoder decoder) {
        owner = decoder;
        add(new CsPolarityOption(this));
        add(new CpolOption(this));
        add(new CphaOption(this));
        add(new BitOrderOption(this));
        add(new WordSizeOption(this));
        add(new SpiDataFormatOption(this));
    }
}
