/*
 * Decodes SPI from a clock channel plus optional MISO, MOSI and chip-select channels into per-bit
 * and per-word annotations. decodeData reads the four levels at each sample and calls
 * processSample only when one of them changed. processSample drops partial words when chip select
 * changes and ignores samples while it is inactive. It keeps only the clock edge chosen by cpol
 * and cpha, and shifts each data bit into a word in the chosen bit order. After wordsize bits it
 * emits the buffered bit segments and the formatted words, then starts a fresh word.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.LinkedList;

import oscilloscope.android.CmnLibrary.Response;
import oscilloscope.android.CmnLibrary.Segment;
import oscilloscope.android.CmnLibrary.SignalDecoder;

public class SpiDecoder extends SignalDecoder {
    /**
     * Clock level at the last processed change, so only real clock edges reach the bit logic.
     */
    private short lastClock;
    /**
     * Bits gathered into the current word; reaching wordsize ends the word.
     */
    private int bitCount;
    /**
     * Words are built by ORing bits in, so resetWord must zero them before each word.
     */
    private long mosiWord;
    private long misoWord;
    /**
     * Sample index of the current word's first bit, used as the start of the chip-select warning.
     */
    private int wordStart;
    private int selectStart;
    
    /**
     * Bit segments of the current word, newest first, because each bit is added at the front.
     */
    private LinkedList<Segment> misoBits;
    private LinkedList<Segment> mosiBits;

    private boolean csToggled;
    private short lastCs;
    /**
     * Last clock, MISO, MOSI and CS levels in that order; -1 so that a first sample holding other
     * levels is processed.
     */
    private short[] lastSamples = new short[] {-1, -1, -1, -1};
    private boolean csConnected;
    private boolean misoEnabled;
    private boolean mosiEnabled;
    
    public static final String DECODER_NAME = "SPI";

    /**
     * Calls reset() so the bit lists exist before the first decodeData pass.
     */
    public SpiDecoder() {
        name = "spi";
        label = DECODER_NAME;
        category = "Serial Peripheral Interface";
        description = "Full-duplex, synchronous, serial bus.";
        this.rows = new SpiChannelList(this);
        this.secondRows = new SpiDataChannelList(this);
        this.tableRows = new SpiOptionList(this);
        this.annotationRows = new SpiRowList(this);
        buildIdMap();
        sampleRate = -1;
        reset();
    }

    /**
     * Formats a word by the format option. The default, also used for unknown formats and
     * non-printable ASCII, is bracketed two-digit hex such as [0A]. For bin the result is
     * zero-padded to wordsize, so 5 with wordsize 8 gives 00000101.
     */
    private String formatValue(long value) {
        String sValue = idToIndex.get("format");
        String ret = String.format("[%02X]", value);
        if (sValue.equals("ascii")) {
            // Only values 0x1f to 0x7e are shown as characters.
            ret = (value > 0x1e) && (value < 0x7f) ? String.valueOf((char) value) : ret;
        }
        else if (sValue.equals("dec")) {
            ret = String.valueOf(value);
        }
        else if (sValue.equals("hex")) {
            ret = String.format("%s", Long.toHexString(value)).toUpperCase();
        }
        else if (sValue.equals("oct")) {
            ret = String.format("%s", Long.toOctalString(value));
        }
        else if (sValue.equals("bin")) {
            int size = Integer.parseInt(idToIndex.get("wordsize"));
            // Builds a width pattern such as %8s, then the padding spaces become zeros.
            String sForm = String.format("%%%ds", size);
            ret  = String.format(sForm, Long.toBinaryString(value)).replace(' ', '0');
        }
        return ret;
    }

    private void processSample(short miso, short mosi, short clk, short cs) {
        if (csConnected) {
            // Any chip-select change discards the partial word, and becoming active also records
            // selectStart. lastCs starts at -1, so the first sample with CS connected counts as a
            // change.
            if (lastCs != cs) {
                lastCs = cs;
                if (isCsActive(cs)) {
                    selectStart = this.clockPin;
                }
                resetWord();
            }
        }

        if (csConnected && isCsActive(cs) == false) {
            return;
        }

        // lastClock is updated before the edge filter below, so edges in both directions are
        // tracked.
        if (clk == lastClock) {
            return;
        }
        lastClock = clk;
        int cpol = Integer.parseInt(idToIndex.get("cpol"));
        int cpha = Integer.parseInt(idToIndex.get("cpha"));
        int mode = 0;
        // For values 0 and 1, mode equals 2·cpol + cpha, and any other pair stays mode 0. Modes 0
        // and 3 take a bit when the clock goes high, modes 1 and 2 when it goes low.
        if (cpol != 0 || cpha != 0) {
            if (cpol == 0 && cpha == 1) {
                mode = 1;
            } else if (cpol == 1 && cpha == 0) {
                mode = 2;
            } else if (cpol == 1 && cpha == 1) {
                mode = 3;
            }
        }
        if ((mode == 0) && (clk == 0)) {
            return;
        }
        if ((mode == 1) && (clk == 1)) {
            return;
        }
        if ((mode == 2) && (clk == 1)) {
            return;
        }
        if ((mode == 3) && (clk == 0)) {
            return;
        }
        long misoValue = (long) miso;
        long mosiValue = (long) mosi;
        // The first bit of a word marks where the word starts.
        if (bitCount == 0) {
            wordStart = this.clockPin;
            this.csToggled = csConnected && isCsActive(cs) == false;
        }
        int wordSize = Integer.parseInt(idToIndex.get("wordsize"));
        if (misoEnabled) {
            long word;
            int shift;
            // With msb-first and wordsize 8, the first bit shifts by 7 and the eighth by 0;
            // otherwise the nth bit (from 0) shifts by n.
            if (idToIndex.get("bitorder").equals("msb-first")) {
                word = misoWord;
                shift = wordSize - 1 - bitCount;
            }
            else {
                word = misoWord;
                shift = bitCount;
            }
            long value = misoValue;
            misoWord = word | value << shift;
        }
        if (mosiEnabled) {
            long word;
            int shift;
            if (idToIndex.get("bitorder").equals("msb-first")) {
                word = mosiWord;
                shift = wordSize - 1 - bitCount;
            }
            else {
                word = mosiWord;
                shift = bitCount;
            }
            long value = mosiValue;
            mosiWord = word | value << shift;
        }
        // For later bits, start is projected one bit period past this edge from the gap to the
        // previous bit, so edges at 100 then 110 give 120. The previous segment's length is then
        // set to this edge, so length acts as a segment's end in onEvent.
        int start = this.clockPin;
        if (bitCount > 0) {
            if (misoEnabled) {
                start += this.clockPin - misoBits.get(0).offset;
            }
            else if (mosiEnabled) {
                start += this.clockPin - mosiBits.get(0).offset;
            }
        }

        if (misoEnabled) {
            misoBits.addFirst(new Segment((short) misoValue, this.clockPin, start));
        }
        if (mosiEnabled) {
            mosiBits.addFirst(new Segment((short) mosiValue, this.clockPin, start));
        }
        if ((bitCount > 0) && misoEnabled) {
            misoBits.get(1).length = this.clockPin;
        }
        if ((bitCount > 0) && mosiEnabled) {
            mosiBits.get(1).length = this.clockPin;
        }
        // A finished word spans from its oldest bit's offset (the list's last element) to its
        // newest bit's end. With both lines enabled, the MOSI values are the ones kept.
        if (++bitCount == wordSize) {
            if (misoEnabled) {
                dataPin = misoBits.getLast().offset;
                startPin = misoBits.get(0).length;
            }
            if (mosiEnabled) {
                dataPin = mosiBits.getLast().offset;
                startPin = mosiBits.get(0).length;
            }
            Response response;
            // Bit annotations go out first, type 2 for MISO and 3 for MOSI, newest bit first,
            // followed by the words as types 0 and 1.
            if (misoEnabled) {
                for (Segment segment : misoBits) {
                    response = new Response(this, 2, new String[]{
                            String.valueOf(segment.type)
                    });
                    onEvent(segment.offset, segment.length, 0, response);
                }
            }
            if (mosiEnabled) {
                for (Segment segment : mosiBits) {
                    response = new Response(this, 3, new String[]{
                            String.valueOf(segment.type)
                    });
                    onEvent(segment.offset, segment.length, 0, response);
                }
            }
            if (misoEnabled) {
                response = new Response(this, 0, new String[]{
                        formatValue(misoWord)
                });
                onEvent(dataPin, startPin, 0, response);
            }
            if (mosiEnabled) {
                response = new Response(this, 1, new String[]{
                        formatValue(mosiWord)
                });
                onEvent(dataPin, startPin, 0, response);
            }
            if (csConnected) {
                if (csToggled) {
                    response = new Response(this, 4, new String[]{"CS# was deasserted during this data word!"});
                    onEvent(wordStart, this.clockPin, 0, response);
                }
            }
            // Clears the word so the next sampling edge begins a new one.
            resetWord();
        }
    }

    /**
     * Any cs_polarity other than active-low treats level 1 as active.
     */
    private boolean isCsActive(short cs) {
        boolean ret = false;
        if (idToIndex.get("cs_polarity").equals("active-low")) {
            ret = cs == 0;
        }
        else {
            ret = cs == 1;
        }
        return ret;
    }

    /**
     * Enabled lines start from 0 so the OR in processSample builds on an empty word; disabled
     * lines get -1, and only enabled bit lists are cleared.
     */
    private void resetWord() {
        misoWord = misoEnabled ? 0 : -1;
        mosiWord = mosiEnabled ? 0 : -1;
        if (misoEnabled) {
            misoBits.clear();
        }
        if (mosiEnabled) {
            mosiBits.clear();
        }
        bitCount = 0;
    }

    @Override
    protected final void decodeData() throws Exception {
        // Fewer than two channels raises an exception.
        if (channelData.length < 2) {
            throw new Exception("Not enough data to decode.");
        }
        else {
            // A negative index marks an unconnected channel; its sample is then that negative
            // index itself.
            int clk = Integer.parseInt(idToIndex.get("clk"));
            int miso = Integer.parseInt(idToIndex.get("miso"));
            int mosi = Integer.parseInt(idToIndex.get("mosi"));
            int cs = Integer.parseInt(idToIndex.get("cs"));
            
            // With neither data line connected, the pass returns without annotations.
            if (miso < 0 && mosi < 0) {
                return;
            }

            for (this.clockPin = 0; this.clockPin < progress; this.clockPin++) {
                short clkSample = channelData[clk].snapshot[this.clockPin];
                short misoSample = miso >= 0 ? channelData[miso].snapshot[this.clockPin] : (short) miso;
                short mosiSample = mosi >= 0 ? channelData[mosi].snapshot[this.clockPin] : (short) mosi;
                short csSample = cs >= 0 ? channelData[cs].snapshot[this.clockPin] : (short) cs;

                // Samples equal to the previous ones are skipped, so processSample sees each
                // change once; the enabled flags are recomputed from the indices on every change.
                if (lastSamples[0] != clkSample
                        || lastSamples[1] != misoSample
                        || lastSamples[2] != mosiSample
                        || lastSamples[3] != csSample) {
                    lastSamples[0] = clkSample;
                    lastSamples[1] = misoSample;
                    lastSamples[2] = mosiSample;
                    lastSamples[3] = csSample;

                    misoEnabled = miso >= 0;
                    mosiEnabled = mosi >= 0;
                    csConnected = cs >= 0;

                    processSample(misoSample, mosiSample, clkSample, csSample);
                }
            }
        }
    }

    @Override
    protected final void reset() {
        // Restores the idle state: lastClock 1 makes a first low clock count as a falling edge,
        // and lastCs -1 forces the first chip-select comparison to register a change.
        super.reset();
        lastClock = 1;
        bitCount = 0;
        mosiWord = 0;
        misoWord = 0;
        misoBits = new LinkedList<Segment>();
        mosiBits = new LinkedList<Segment>();
        wordStart = -1;
        clockPin = -1;
        selectStart = -1;
        csToggled = false;
        lastCs = -1;
        for (int i = 0; i < lastSamples.length; i++) {
            lastSamples[i] = -1;
        }

        mosiEnabled = false;
        misoEnabled = false;
        csConnected = false;
    }
}
