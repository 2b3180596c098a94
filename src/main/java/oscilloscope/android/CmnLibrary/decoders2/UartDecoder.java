/*
 * Decodes UART from sampled logic levels on up to two lines, RX and TX, each with its own state
 * machine whose state sits in two-slot arrays, slot 0 for RX and slot 1 for TX. decodeData walks
 * the samples up to progress, optionally inverts each level, and moves each active line through
 * waiting for a falling edge, start bit, data bits, parity and stop bit. Bit centres come from
 * isBitReached using the frame start and samplesPerBit, so sampleRate and baudrate must be set
 * before decoding. Results leave through onEvent as Response objects whose index selects a
 * UartRowList row.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.Arrays;
import java.util.LinkedList;

import oscilloscope.android.CmnLibrary.Response;
import oscilloscope.android.CmnLibrary.Segment;
import oscilloscope.android.CmnLibrary.SignalDecoder;

public class UartDecoder extends SignalDecoder {

    public static final String DECODER_NAME = "UART";

    /**
     * Samples per bit, set in decodeData as sampleRate divided by baudrate; for example 80000 /
     * 10000 gives 8.
     */
    private float samplesPerBit = 1.0f;

    // Samples state
    private short[] prevPins = {-1, -1};
    /**
     * Last level seen on each line, starting idle-high at 1 so that a first 0 sample counts as a
     * falling edge.
     */
    private short[] prevBit = {1, 1};
    /**
     * Levels sampled at the centres of the stop, parity and start bits, -1 until sampled.
     */
    private short[] stopLevel = {-1, -1};
    private short[] parityLevel = {-1, -1};
    private short[] startLevel = {-1, -1};

    // Frame progress
    private int[] frameStart = {-1, -1};
    /**
     * Data word being assembled per line, cleared when the start bit is taken.
     */
    private int[] dataBits = {0, 0};
    /**
     * Position of the next data bit in the word, from 0 up to num_data_bits minus 1.
     */
    private short[] bitIndex = {0, 0};
    /**
     * Sample of the first data bit, -1 until takeDataBit sets it; emitAtFrame uses it as the
     * word's left edge.
     */
    private int[] dataStart = {-1, -1};

    /**
     * Per-line state names compared as strings; reset fills both with WAIT FOR START BIT.
     */
    private String[] state = null;
    private String[] prevState = null;

    // Bit segments of the word in progress
    private LinkedList<Segment>[] segments;

    /**
     * Sets the descriptors and option lists, then calls reset, which is also what creates the
     * segments lists.
     */
    public UartDecoder() {
        name = "uart";
        label = "UART";
        category = "Universal Asynchronous Receiver/Transmitter";
        description = "Asynchronous, serial bus.";
        secondRows = new UartChannelList(this);
        tableRows = new UartOptionList(this);
        annotationRows = new UartRowList(this);
        buildIdMap();
        sampleRate = -1;
        reset();
    }

    /**
     * Spans the whole data word, from dataStart minus half a bit rounded down to the current
     * sample plus half a bit rounded up; with 8 samples per bit, dataStart 112 and last bit at 168
     * it gives 108 to 172.
     */
    private void emitAtFrame(int channel, Object annotation) {
        int start = dataStart[channel];
        double preSamples = samplesPerBit / 2.0f;
        onEvent((int) (start - Math.floor(preSamples)),
                (int) (clockPin + Math.ceil(preSamples)),
                0,
                annotation);
    }

    private void takeDataBit(int channel, short bit) {
        // Waits for the centre of this data bit; frame bit 0 is the start bit, so data bit k is
        // frame bit k + 1.
        if (!isBitReached(channel, bitIndex[channel] + 1)) return;
        // The first data bit sampled fixes the left edge of the word annotation.
        if (dataStart[channel] == -1) dataStart[channel] = clockPin;
        // LSB-first shifts right and puts each new bit at the top position, so the first bit
        // received ends at bit 0: with 3 data bits, the bits 1, 1, 0 give 4, then 6, then 3.
        if (idToIndex.get("bit_order").equals("lsb-first")) {
            dataBits[channel] >>>= 1;
            dataBits[channel] |= bit << Integer.valueOf(idToIndex.get("num_data_bits")) - 1;
        } else {
            // MSB-first shifts left and appends, so the first bit received ends highest.
            dataBits[channel] <<= 1;
            dataBits[channel] |= bit;
        }
        // Per-bit annotation at index channel + 12, which is the RX bits or TX bits row.
        emitAtSample(new Response(this, channel + 12, new String[]{String.format("%d", bit)}));

        int sample = clockPin;
        // Half a bit truncated to an int, so a segment is exactly one bit wide when samplesPerBit
        // is even.
        int preSamples = (int) (samplesPerBit / 2.0f);

        segments[channel].add(new Segment(bit, sample - preSamples, sample + preSamples));

        // Advances until the last data bit; after it the word is complete, it is emitted, and the
        // line moves on to parity.
        if (bitIndex[channel] < Integer.valueOf(idToIndex.get("num_data_bits")) - 1)
            bitIndex[channel]++;
        else {
            state[channel] = "GET PARITY BIT";
            int data = dataBits[channel];
            String format = idToIndex.get("format");
            // ASCII shows codes 31 to 126 as a character, for example 65 as A, and any other value
            // as two-digit hex in brackets, for example 10 as [0A].
            if (format.equals("ascii")) {
                char caracter = 0;
                if (data > 30 && data < 127)
                    caracter = (char) data;
                if (caracter != 0)
                    emitAtFrame(channel, new Response(this, channel, new String[]{String.valueOf(caracter)}));
                else
                    emitAtFrame(channel, new Response(this, channel, new String[]{String.format("[%02X]", data)}));
            } else if (format.equals("dec"))
                emitAtFrame(channel, new Response(this, channel, new String[]{String.valueOf(data)}));
            else if (format.equals("hex"))
                emitAtFrame(channel, new Response(this, channel, new String[]{String.format("%s", Integer.toHexString(data)).toUpperCase()}));
            else if (format.equals("oct"))
                emitAtFrame(channel, new Response(this, channel, new String[]{String.format("%s", Integer.toOctalString(data))}));
            else if (format.equals("bin")) {
                // Binary pads to num_data_bits by building a width format such as %8s and turning
                // the pad spaces into zeros: 5 with 8 bits becomes 00000101.
                int numIt = Integer.parseInt(idToIndex.get("num_data_bits"));
                String resultado = String.format(String.format("%%%ds", numIt), Integer.toBinaryString(data)).replace(' ', '0');
                emitAtFrame(channel, new Response(this, channel, new String[]{resultado}));
            }
            // Clears the segment list of each line once a word has been emitted.
            for (LinkedList<Segment> segment : segments) segment.clear();
        }
    }

    /**
     * Annotates one bit around the current sample, from half a bit before it rounded down to half
     * a bit after it rounded up; 8 samples per bit at sample 104 gives 100 to 108.
     */
    private void emitAtSample(Object annotation) {
        int sample = clockPin;
        float preSamples = samplesPerBit / 2.0f;

        onEvent((int) (sample - Math.floor(preSamples)),
                (int) (sample + Math.ceil(preSamples)),
                0,
                annotation);
    }

    /**
     * Bit n is centred at frameStart + (samplesPerBit - 1) / 2 + n * samplesPerBit; with
     * frameStart 100 and 8 samples per bit, bit 0 is reached at sample 104 (103.5) and bit 1 at
     * sample 112 (111.5).
     */
    private boolean isBitReached(int channel, int bit) {
        float bitSample = (float) frameStart[channel] + (samplesPerBit - 1.0f) / 2.0f;
        bitSample += (float) bit * samplesPerBit;
        return (float) clockPin >= bitSample;
    }

    @Override
    protected final void reset() {
        // Returns both lines to idle values; segments has no initializer, so the constructor
        // relies on this call to create it.
        super.reset();
        clockPin = 0;
        state = new String[]{"WAIT FOR START BIT", "WAIT FOR START BIT"};
        prevState = new String[]{"WAIT FOR START BIT", "WAIT FOR START BIT"};
        segments = new LinkedList[prevPins.length];
        for (int i = 0; i < prevPins.length; i++) {
            startLevel[i] = parityLevel[i] = stopLevel[i] = prevPins[i] = -1;
            frameStart[i] = dataStart[i] = -1;
            prevBit[i] = 1;
            bitIndex[i] = 0;
            dataBits[i] = 0;
            segments[i] = new LinkedList<>();
        }
    }

    @Override
    protected final void decodeData() throws Exception {
        // Fails when no input channel data is attached.
        if (channelData.length <= 0)
            throw new Exception("Not enough data to decode.");

        // The baudrate option string is parsed as a float on each decode.
        samplesPerBit = ((float) sampleRate) / Float.valueOf(idToIndex.get("baudrate"));
        // rx and tx hold input channel indexes; a negative value leaves that line unused, and the
        // value itself then stands as its pin level.
        int rx = Integer.parseInt(idToIndex.get("rx"));
        int tx = Integer.parseInt(idToIndex.get("tx"));
        // Nothing to decode when neither line is assigned.
        if (rx < 0 && tx < 0)
            return;

        boolean[] active = {rx >= 0, tx >= 0};
        Integer[] labels = {0, 1};
        // Walks every sample from the first up to progress.
        clockPin = 0;

        while (clockPin < progress) {
            short rxPin = (rx >= 0) ? channelData[rx].snapshot[clockPin] : (short) rx;
            short txPin = (tx >= 0) ? channelData[tx].snapshot[clockPin] : (short) tx;

            if (state.equals(prevState) && prevPins[0] == rxPin && prevPins[1] == txPin) {
                clockPin++;
                continue;
            }
            prevPins[0] = rxPin;
            prevPins[1] = txPin;

            // Inversion maps 0 to 1 and any other level to 0.
            if (idToIndex.get("invert_rx").equals("yes"))
                rxPin = (short) ((rxPin == 0) ? 1 : 0);
            if (idToIndex.get("invert_tx").equals("yes"))
                txPin = (short) ((txPin == 0) ? 1 : 0);

            // Each active line runs its own state machine on the same sample.
            for (Integer labelIndex : Arrays.asList(labels)) {
                if (!active[labelIndex]) continue;
                short pin = (labelIndex == 0) ? rxPin : txPin;
                if (state[labelIndex].equals("WAIT FOR START BIT")) {
                    // A 1 to 0 transition marks the frame start; the start bit itself is checked
                    // later, at its centre.
                    if (prevBit[labelIndex] == 1 && pin == 0) {
                        frameStart[labelIndex] = clockPin;
                        state[labelIndex] = "GET START BIT";
                    }

                } else if (state[labelIndex].equals("GET START BIT")) {

                    // At the centre of the start bit the level must be 0; otherwise a frame error
                    // goes to the warnings row at index + 10, but decoding carries on.
                    if (isBitReached(labelIndex, 0)) {
                        startLevel[labelIndex] = pin;

                        if (startLevel[labelIndex] != 0)
                            emitAtSample(new Response(this, labelIndex + 10, new String[]{"Frame error", "Frame err", "FE"}));

                        // Fresh word state before the data bits begin.
                        bitIndex[labelIndex] = 0;
                        dataBits[labelIndex] = 0;
                        dataStart[labelIndex] = -1;
                        state[labelIndex] = "GET DATA BITS";
                        emitAtSample(new Response(this, labelIndex + 2, new String[]{"Start bit", "Start", "S"}));
                    }
                } else if (state[labelIndex].equals("GET DATA BITS")) {
                    takeDataBit(labelIndex, pin);
                } else if (state[labelIndex].equals("GET PARITY BIT")) {
                    // With no parity the line moves straight to stop bits, and the stop position
                    // then leaves out the parity slot.
                    if (idToIndex.get("parity_type").equals("none")) {
                        state[labelIndex] = "GET STOP BITS";
                    } else {
                        // Parity sits right after the last data bit, at frame bit num_data_bits +
                        // 1.
                        if (isBitReached(labelIndex, Integer.valueOf(idToIndex.get("num_data_bits")) + 1)) {
                            parityLevel[labelIndex] = pin;
                            state[labelIndex] = "GET STOP BITS";

                            String parityType = idToIndex.get("parity_type");
                            boolean isCorrectParity;
                            short parityBit = parityLevel[labelIndex];
                            int data = dataBits[labelIndex];
                            idToIndex.get("num_data_bits");
                            // Counts the set data bits plus the parity bit: data 65 (two ones)
                            // with parity 1 gives 3, which is valid for odd and an error for even.
                            int numOnes = Integer.bitCount(data) + parityBit;

                            if (parityType.equals("zero"))
                                isCorrectParity = parityBit == 0;
                            else if (parityType.equals("one"))
                                isCorrectParity = parityBit == 1;
                            else if (parityType.equals("odd"))
                                isCorrectParity = numOnes % 2 == 1;
                            else if (parityType.equals("even"))
                                isCorrectParity = numOnes % 2 == 0;
                            else
                                isCorrectParity = false;

                            // Index + 4 marks a good parity bit and index + 6 a parity error; both
                            // land on the line's data row.
                            emitAtSample(isCorrectParity ? new Response(this, labelIndex + 4, new String[]{"Parity bit", "Parity", "P"}) :
                                    new Response(this, labelIndex + 6, new String[]{"Parity error", "Parity err", "PE"}));
                        }
                    }
                } else if (state[labelIndex].equals("GET STOP BITS")) {
                    // The stop bit is one place later when parity is used, for example frame bit 9
                    // for 8 data bits without parity and 10 with it.
                    short bonus = (short) (idToIndex.get("parity_type").equals("none") ? 0 : 1);
                    if (isBitReached(labelIndex, Integer.valueOf(idToIndex.get("num_data_bits")) + 1 + bonus)) {
                        stopLevel[labelIndex] = pin;
                        // A stop level other than 1 is reported as a frame error; either way the
                        // line then waits for the next start bit.
                        if (stopLevel[labelIndex] != 1)
                            emitAtSample(new Response(this, labelIndex + 10, new String[]{"Frame error", "Frame err", "FE"}));
                        state[labelIndex] = "WAIT FOR START BIT";
                        emitAtSample(new Response(this, labelIndex + 8, new String[]{"Stop bit", "Stop", "T"}));
                    }
                }
                // Stored on every processed sample so that the next falling edge can be spotted.
                prevBit[labelIndex] = pin;
            }
            clockPin++;
        }
    }
}
