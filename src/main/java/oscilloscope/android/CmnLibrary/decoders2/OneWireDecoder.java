/*
 * Decodes a sampled 1-Wire line into bit, reset and presence annotations plus warnings. reset()
 * converts the microsecond options into sample counts. It stores them in two-entry arrays indexed
 * by the overdrive switch. decodeData then walks each sample through a state machine held in the
 * string field shortName, timing every low pulse from its falling edge. On sample 0 it also emits
 * one-off sample-rate and timing warnings, laid out back to back by addMessage. reset() must run
 * with sampleRate set before decodeData, because the count arrays are built only there.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import oscilloscope.android.CmnLibrary.Response;
import oscilloscope.android.CmnLibrary.SignalDecoder;

public class OneWireDecoder extends SignalDecoder {
    /**
     * Next free position for addMessage; each warning takes a 20-sample span starting here.
     */
    private int annotationIndex = 0;
    /**
     * Sample index of the falling edge that began the current bit slot or reset pulse; bit and
     * slot timing count from it.
     */
    private int stateStart;
    /**
     * Line level read at the bit sample point, reported once the slot ends high.
     */
    private short dataBit;
    /**
     * Bits completed since the last reset; only the first eight feed romValue.
     */
    private int bitCount;
    /**
     * First eight bits after a reset, assembled least significant bit first.
     */
    private int romValue;
    /**
     * Sample index of the rising edge that ended a reset pulse; presence and reset-slot timing
     * count from here.
     */
    private int resetStart;
    /**
     * Level read at the presence point; 0 is reported as presence true.
     */
    private short presenceLevel;
    private float normalPresenceSamples;
    private int normalBitSamples;
    private int overdriveBitSamples;
    private float normalResetSamples;
    private float overdriveResetSamples;
    private float overdrivePresenceSamples;
    /**
     * bitSampleCounts, presenceSampleTimes, slotTimes and resetTimes hold the normal-mode count at
     * index 0 and the overdrive count at index 1, chosen through overdrive.
     */
    private int[] bitSampleCounts;
    private float[] presenceSampleTimes;
    private float[] slotTimes;
    private float[] resetTimes;
    private int spareCounter;
    /** Index into the count arrays: 0 normal mode, 1 overdrive (the overdrive option). */
    private int overdrive;

    public static final String DECODER_NAME = "1-Wire link layer";

    /**
     * Builds the channel, option and annotation lists with this decoder as owner; the timing
     * arrays stay unset until reset() runs.
     */
    public OneWireDecoder() {
        name = "onewire_link";
        label = DECODER_NAME;
        category = "1-Wire serial communication bus (link layer)";
        description = "Bidirectional, half-duplex, asynchronous serial bus.";
        this.rows = new OneWireChannels(this);
        this.secondRows = new OneWirePowerChannels(this);
        this.tableRows = new OneWireOptions(this);
        this.annotationRows = new OneWireAnnotationRows(this);
        buildIdMap();
        sampleRate = -1;
    }

    /**
     * Emits a type 1 (warning) annotation over annotationIndex to annotationIndex + 20 and
     * advances the index. This works because the second argument is evaluated after the first, so
     * three calls cover 0–20, 20–40 and 40–60.
     */
    private void addMessage(int typ, String[] strs) {
        Response response;
        response = new Response(this, 1, strs);
        onEvent(annotationIndex, (annotationIndex += 20), 0, response);
    }

    @Override
    protected final void decodeData() throws Exception {
        short sample;
        int owrChannel;
        Response response;
        String[] strs;

        // An empty channel array ends decoding with an exception before any state changes.
        if (channelData.length <= 0) {
            throw new Exception("Not enough data to decode.");
        }
        else {
            // owrChannel is the position of the 1-Wire line in channelData, looked up through its
            // channel id.
            owrChannel = Integer.parseInt(idToIndex.get("owr"));
            Integer.parseInt(idToIndex.get("pwr"));
            
            // clockPin restarts at 0 each call and runs up to progress, while shortName and the
            // other state fields keep their values between calls until reset().
            for (clockPin = 0; clockPin < progress; clockPin++) {
                sample = channelData[owrChannel].snapshot[clockPin];
                
                // Setup checks run only at sample 0, so their warnings come out before any decoded
                // data.
                if (clockPin == 0) {
                    float startTime;
                    float endTime;

                    // Sample-rate thresholds follow the overdrive option: 2 MHz and 5 MHz for
                    // overdrive, 400 kHz and 1 MHz for normal. Falling under the lower limit gives
                    // the stronger message.
                    if (idToIndex.get("overdrive").equals("yes")) {
                        if (sampleRate < 2000000) {
                          String s = "Sampling rate is too low. Must be above 2MHz for proper overdrive mode decoding.";
                          addMessage(1, new String[]{s});
                        }
                        else if (sampleRate < 5000000) {
                          String s = "Sampling rate is suggested to be above 5MHz for proper overdrive mode decoding.";
                          addMessage(1, new String[]{s});
                        }
                    }
                    else {
                        if (sampleRate < 400000) {
                            String s = "Sampling rate is too low. Must be above 400kHz for proper normal mode decoding.";
                            addMessage(1, new String[]{s});
                        }
                        else if (sampleRate < 1000000) {
                            String s = "Sampling rate is suggested to be above 1MHz for proper normal mode decoding.";
                            addMessage(1, new String[]{s});
                        }
                    }
                    
                    // Each count n is read as the time window from sample n to n+1. At 1 MHz the
                    // 15 µs default gives a count near 14, so a window of roughly 14 to 15 µs is
                    // tested against 5 to 15 µs. Both modes are checked whatever the overdrive
                    // option says.
                    startTime = normalBitSamples / (float)sampleRate;
                    endTime = (normalBitSamples + 1) / (float)sampleRate;
                    
                    if (startTime < 5e-06 || endTime > 1.5e-05) {
                        addMessage(1, new String[]{"The normal mode data sample time interval " + 
                                String.format("(%2.1fus-%2.1fus) should be inside (5.0us, 15.0us).", startTime * 1e6f, endTime * 1e6f)});
                    }
                    
                    startTime = normalPresenceSamples / (float)sampleRate;
                    endTime = (normalPresenceSamples + 1) / (float)sampleRate;
                    
                    if (startTime < 6.81e-05 || endTime > 7.5e-05) {
                        addMessage(1, new String[]{"The normal mode presence sample time interval " + 
                                String.format("(%2.1fus-%2.1fus) should be inside (68.1us, 75.0us).", startTime * 1e6f, endTime * 1e6f)});
                    }
                    
                    startTime = overdriveBitSamples / (float)sampleRate;
                    endTime = (overdriveBitSamples + 1) / (float)sampleRate;
                    
                    if (startTime < 1e-06 || endTime > 2e-06) {
                        addMessage(1, new String[]{"The overdrive mode data sample time interval " + 
                                String.format("(%2.1fus-%2.1fus) should be inside (1.0us, 2.0us).", startTime * 1e6f, endTime * 1e6f)});
                    }
                    
                    startTime = overdrivePresenceSamples / (float)sampleRate;
                    endTime = (overdrivePresenceSamples + 1) / (float)sampleRate;
                    
                    if (startTime < 7.3e-06 || endTime > 1e-05) {
                        addMessage(1, new String[]{"The overdrive mode presence sample time interval " + 
                                String.format("(%2.1fus-%2.1fus) should be inside (7.3us, 10.0us).", startTime * 1e6f, endTime * 1e6f)});
                    }
                }

                // An idle line waits for a low sample; that sample starts a slot and is stored in
                // stateStart.
                if (shortName.equals("WAIT FOR FALLING EDGE")) {
                    if ((int) sample == 0) {
                        this.stateStart = clockPin;
                        shortName = "WAIT FOR DATA SAMPLE";
                    }
                } 
                else if (shortName.equals("WAIT FOR DATA SAMPLE")) {
                    // Counted from the falling edge, with the count of the chosen mode.
                    if (clockPin - this.stateStart == bitSampleCounts[overdrive]) {
                        // Keeps the level seen at the sample point; the slot end decides whether
                        // it is reported.
                        dataBit = sample;
                        shortName = "WAIT FOR DATA SLOT END";
                    }
                } 
                else if (shortName.equals("WAIT FOR DATA SLOT END")) {
                    // Fires at the first sample at or past the slot count, which need not be a whole
                    // number of samples (59 at 1 MHz with the 60 us default).
                    if (clockPin - this.stateStart >= slotTimes[overdrive]) {
                        // A high line at the slot end completes the bit. A still-low line may be a
                        // longer pulse, so the next rising edge decides between a held bit and a
                        // reset.
                        if ((int) sample != 0) {
                            strs = new String[]{String.format("Bit: %d", dataBit),
                                    String.format("%d", dataBit)};
                            response = new Response(this, 0, strs);
                            onEvent(this.stateStart, clockPin, 0, response);
                            // Bits 0 to 7 are ORed in at their own positions, so bits arriving as
                            // 1, 0, 1 give romValue 5.
                            if (bitCount < 8) {
                                romValue |= dataBit << bitCount;
                            }
                            else if (bitCount == 8 && (romValue == 60 || romValue == 105)) {
                                strs = new String[]{"Entering overdrive mode",
                                        "Overdrive on"};
                                response = new Response(this, 4, strs);
                                onEvent(this.stateStart, clockPin, 0, response);
                            }
                            // bitCount keeps counting past 8, so the check above can fire only
                            // once per reset.
                            bitCount++;
                            shortName = "WAIT FOR FALLING EDGE";
                        }
                        else {
                            shortName = "WAIT FOR RISING EDGE";
                        }
                    }
                } 
                else if (shortName.equals("WAIT FOR RISING EDGE")) {
                    // A low longer than the mode's reset count (479 samples at 1 MHz with the 480 us
                    // normal default) is a reset; a shorter one is a 0 bit held past the slot time,
                    // which the slot end completes.
                    if ((int) sample == 1) {
                        if (clockPin - this.stateStart > resetTimes[overdrive]) {
                            // The reset annotation covers the whole low pulse, from its falling
                            // edge to this rising edge, and bit counting and romValue start over
                            // with it.
                            resetStart = clockPin;
                            strs = new String[]{"Reset", "Rst", "R"};
                            response = new Response(this, 2, strs);
                            onEvent(this.stateStart, resetStart, 0, response);
                            shortName = "WAIT FOR PRESENCE DETECT";
                            bitCount = 0;
                            romValue = 0;
                        } 
                        else {
                            shortName = "WAIT FOR DATA SLOT END";
                        }
                    }
                } 
                else if (shortName.equals("WAIT FOR PRESENCE DETECT")) {
                    // Presence is read a fixed count after the reset's rising edge.
                    if (clockPin - resetStart >= presenceSampleTimes[overdrive]) {
                        presenceLevel = sample;
                        shortName = "WAIT FOR RESET SLOT END";
                    }
                }
                else if (shortName.equals("WAIT FOR RESET SLOT END")) {
                    // The reset slot runs for the reset count again from the rising edge. If the
                    // line is still low then, the state falls back to waiting for a rising edge.
                    if (clockPin - resetStart >= resetTimes[overdrive]) {
                        if ((int) sample != 0) {
                            // Presence true means the line was held low at the presence point.
                            strs = new String[]{String.format("Presence: %s", 
                                    presenceLevel == 0 ? "true" : "false"), 
                                    "Presence", "Pres", "P"};
                            response = new Response(this, 3, strs);
                            onEvent(resetStart, clockPin, 0, response);
                            shortName = "WAIT FOR FALLING EDGE";
                        }
                        else {
                            shortName = "WAIT FOR RISING EDGE";
                        }
                    }
                }
            }
        }
    }

    @Override
    protected final void reset() {
        // Clears the decoding state, so the next pass starts idle, waiting for a falling edge,
        // with warnings placed from 0.
        super.reset();
        clockPin = 0;
        shortName = "WAIT FOR FALLING EDGE";
        presenceLevel = 0;
        dataBit = 0;
        bitCount = 0;
        romValue = 0;
        spareCounter = 0;
        stateStart = 0;
        resetStart = 0;
        annotationIndex = 0;
        
        sampleRate = (float)sampleRate;
        
        // Option times are in microseconds; convert them to sample counts
        float timeS;
        
        // Each count is rate × time − 1; at 1 MHz the 7 µs overdrive slot default gives 6. Bit
        // counts are truncated to int for the exact match in WAIT FOR DATA SAMPLE. The other
        // counts stay fractional and are compared with >= or >.
        timeS = Float.valueOf(idToIndex.get("cnt_normal_bit")) / 1.0e6f;
        normalBitSamples = (int)((float) sampleRate * timeS - 1);
        
        timeS = Float.valueOf(idToIndex.get("cnt_normal_slot")) / 1.0e6f;
        // Index 1 is filled once the overdrive slot option has been read below.
        slotTimes = new float[]{(float) sampleRate * timeS - 1, 0};
        
        timeS = Float.valueOf(idToIndex.get("cnt_normal_presence")) / 1.0e6f;
        normalPresenceSamples = ((float) sampleRate * timeS - 1);
        
        timeS = Float.valueOf(idToIndex.get("cnt_normal_reset")) / 1.0e6f;
        normalResetSamples = ((float) sampleRate * timeS - 1);
        
        timeS = Float.valueOf(idToIndex.get("cnt_overdrive_bit")) / 1.0e6f;
        overdriveBitSamples = (int)(sampleRate * timeS - 1);
        
        timeS = Float.valueOf(idToIndex.get("cnt_overdrive_slot")) / 1.0e6f;
        slotTimes[1] = (float) sampleRate * timeS - 1;
        
        timeS = Float.valueOf(idToIndex.get("cnt_overdrive_presence")) / 1.0e6f;
        overdrivePresenceSamples = ((float) sampleRate * timeS - 1);
        
        timeS = Float.valueOf(idToIndex.get("cnt_overdrive_reset")) / 1.0e6f;
        overdriveResetSamples = ((float) sampleRate * timeS - 1);

        // Any value other than yes selects normal mode; the chosen index applies to all four
        // arrays for the whole pass.
        overdrive = idToIndex.get("overdrive").equals("yes") ? 1 : 0;
        bitSampleCounts = new int[]{normalBitSamples, overdriveBitSamples};
        presenceSampleTimes = new float[]{normalPresenceSamples, overdrivePresenceSamples};
        resetTimes = new float[]{normalResetSamples, overdriveResetSamples};
    }
}
