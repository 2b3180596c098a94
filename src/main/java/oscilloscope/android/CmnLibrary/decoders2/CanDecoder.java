/*
 * Turns one sampled CAN receive line into timed annotations for each frame field. decodeData walks
 * the samples and uses shortName as a two-state machine. In IDLE it waits for the first dominant
 * (0) sample and records frameStart. In GET BITS it takes one sample per bit time and feeds it to
 * findChannelIndex. That method drops stuff bits, builds the destuffed frameBits list and
 * annotates SOF, identifiers, control bits, DLC and data bytes by bit index. The bits after the
 * data go to processTrailerBit, which annotates CRC, ACK and EOF and calls resetFrame to return to
 * IDLE.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oscilloscope.android.CmnLibrary.Response;
import oscilloscope.android.CmnLibrary.SignalDecoder;

public class CanDecoder extends SignalDecoder {
    public static final String DECODER_NAME = "CAN";

    /* Annotation IDs */
    private static final int DATA_BYTE = 0;
    private static final int START_OF_FRAME = 1;
    private static final int END_OF_FRAME = 2;
    private static final int IDENTIFIER = 3;
    private static final int EXTENDED_IDENTIFIER = 4;
    private static final int FULL_IDENTIFIER = 5;
    private static final int IDENTIFIER_EXTENSION = 6;
    private static final int RESERVED_BIT = 7;
    private static final int REMOTE_REQUEST = 8;
    private static final int SUBSTITUTE_REMOTE_REQUEST = 9;
    private static final int DATA_LENGTH = 10;
    private static final int CRC_SEQUENCE = 11;
    private static final int CRC_DELIMITER = 12;
    private static final int ACK_SLOT = 13;
    private static final int ACK_DELIMITER = 14;
    private static final int STUFF_BIT = 15;
    private static final int WARNING = 16;
    private static final int BIT = 17;

    /**
     * Sample index of the first dominant sample of the current frame, or -1 between frames; bit k
     * is sampled at frameStart + k * bitTime + sampleOffset.
     */
    private int frameStart;
    /**
     * Every sampled bit of the frame, stuff bits included; the stuff-bit and EOF checks look at
     * its tail.
     */
    private LinkedList<Integer> rawBits = new LinkedList<>();
    /**
     * Sample indexes (clockPin values) of the data-field bits, eight per byte, collected up to the
     * last data bit and then cleared.
     */
    private LinkedList<Integer> dataBits = new LinkedList<>();
    /**
     * The destuffed frame bits; a bit's list index is the position the field checks use, so index
     * 0 is SOF and 1..11 the base identifier.
     */
    private LinkedList<Integer> frameBits = new LinkedList<>();
    private String frameFormat; // "standard" / "extended"
    /**
     * Data length code from the DLC field, or -1 before it is read.
     */
    private int dataLength;
    /**
     * Samples per bit, sampleRate divided by the bitrate option; it stays fractional because
     * sample points are computed as frameStart + bitTime * bitCount.
     */
    private double bitTime;
    /**
     * Frame index of the last data bit; resetFrame sets it to 999 so the stuff-bit window stays
     * open and the data and trailer branches cannot match until the DLC is decoded.
     */
    private int dataEnd;
    private int currentBit = 0;
    /**
     * Bits sampled in the current frame, stuff bits included, since each one takes a bit time on
     * the line.
     */
    private int bitCount;
    /**
     * Samples from the start of a bit to its sample point, derived from the sample_point
     * percentage.
     */
    private int sampleOffset;
    /**
     * Sample index of bit 12 (RTR in standard frames, SRR in extended ones), where the annotation
     * for that bit is placed once its meaning is known.
     */
    private int controlStart;
    /**
     * Sample index where the field being decoded began; addFieldAnnotation spans from here to the
     * current sample.
     */
    private int fieldStart;
    private Map<String, String> symbolTable = new CanAnnotationNames(this);
    /**
     * Kept after bit 11 so the extended branch can build the 29-bit full identifier from it.
     */
    private int baseIdentifier;
    private int extendedIdentifier;
    private int fullIdentifier;

    /**
     * Sets the decoder's metadata and option lists, then reset() puts the frame state into IDLE;
     * sampleRate stays -1 until it is supplied, and bitTime is derived from it only in decodeData.
     */
    public CanDecoder() {
        name = "can";
        label = "CAN";
        category = "Controller Area Network";
        description = "Field bus protocol for distributed realtime control.";
        rows = new CanChannelList(this);
        tableRows = new BitrateOptionList(this);
        annotationRows = new FrameRowList(this);
        buildIdMap();
        sampleRate = -1.0D;
        reset();
    }

    // Handles one sampled bit of the current frame.
    private void findChannelIndex(int bit) {
        boolean found = false;
        // The bit goes into both lists first; a stuff bit is then taken back out of frameBits
        // only, so rawBits still holds it for the next run check.
        this.rawBits.addLast(bit);
        this.frameBits.addLast(bit);
        // Position of the new bit in the destuffed frame; it is used only when the bit turns out
        // not to be a stuff bit.
        int bitIndex = this.frameBits.size() - 1;

        // Stuff bit after five equal bits?
        if (this.frameBits.size() >= 6
                && this.frameBits.size() <= this.dataEnd + 17
                && (endsWith(this.rawBits,
                new Integer[]{0, 0, 0, 0, 0, 1}) || endsWith(
                this.rawBits, new Integer[]{1, 1, 1, 1, 1, 0}))) {
            this.frameBits.removeLast();
            found = true;
        }

        // Bit stuffing
        if (found) {
            // A stuff bit still takes a bit time, so it gets its own annotation and falls through
            // to the bitCount increment.
            this.addAnnotation(new Response(this, STUFF_BIT,
                    new String[]{String.format("%d", bit)}));
        } else {
            // Data bit
            this.addAnnotation(new Response(this, BIT,
                    new String[]{String.format("%d", bit)}));
            if (bitIndex == 0) {
                // Start of Frame
                this.addAnnotation(new Response(this, START_OF_FRAME,
                        (new String[]{"Start of frame", "SOF",
                                "S"})));
                // A recessive SOF only adds a warning; the frame is still decoded.
                if (bit != 0) {
                    this.addAnnotation(new Response(this, WARNING,
                            new String[]{"Start of frame (SOF) must be a dominant bit"}));
                }
            } else if (bitIndex == 1) {
                // Field Start
                this.fieldStart = this.clockPin;
            } else if (bitIndex == 11) {
                // Base Identifier field
                this.baseIdentifier = Integer.parseInt(
                        this.frameBits.subList(1,
                                this.frameBits.size()).toString().replaceAll(
                                "\\[|\\]|\\,|\\ ", ""), 2);
                String id = String.format("%d (0x%x)",
                        this.baseIdentifier, this.baseIdentifier);
                this.addFieldAnnotation(new Response(this, IDENTIFIER,
                        (new String[]{
                                String.format("Identifier: %s",
                                        id), String.format(
                                "ID: %s", id),
                                "ID"})));
                // 2032 is 0x7F0, the mask of identifier bits 10..4, so the warning fires when all
                // seven are 1.
                if ((this.baseIdentifier & 2032) == 2032) {
                    this.addFieldAnnotation(new Response(this, WARNING,
                            (new String[]{
                                    "Identifier bits 10..4 must not be all recessive"})));
                }
            } else if (bitIndex == 12) {
                // RTR/SRR bit position
                this.controlStart = this.clockPin;
            } else if (bitIndex == 13) {
                // IDE (Identifier Extension bit)
                String f;
                // A dominant IDE (0) selects the 11-bit standard layout and a recessive one the
                // extended layout for every later bit of the frame.
                if (bit == 0) {
                    f = "standard";
                } else {
                    f = "extended";
                }
                this.frameFormat = f;
                this.addAnnotation(new Response(this, IDENTIFIER_EXTENSION,
                        (new String[]{
                                String.format(
                                        "Identifier extension bit: %s frame",
                                        f), String.format(
                                "IDE: %s frame", f),
                                "IDE"})));
            } else if (bitIndex >= 14) {
                // Index 13 is always handled before 14, so frameFormat is already set here; any
                // value but "standard" takes the extended layout.
                if (!this.frameFormat.equals("standard")) {
                    if (bitIndex == 14) {
                        this.fieldStart = this.clockPin;
                    } else if (bitIndex == 31) {
                        // Frame indexes 14..31 hold the 18-bit identifier extension, parsed the
                        // same way as the base identifier.
                        this.extendedIdentifier = Integer
                                .parseInt(this.frameBits.subList(14,
                                        this.frameBits.size())
                                        .toString()
                                        .replaceAll(
                                                "\\[|\\]|\\,|\\ ",
                                                ""), 2);
                        String extId = String.format("%d (0x%x)",
                                this.extendedIdentifier,
                                this.extendedIdentifier);
                        this.addFieldAnnotation(new Response(
                                this,
                                EXTENDED_IDENTIFIER,
                                (new String[]{
                                        String.format(
                                                "Extended Identifier: %s",
                                                extId),
                                        String.format(
                                                "Extended ID: %s",
                                                extId),
                                        "Extended ID",
                                        "EID"})));
                        // The full identifier puts the base identifier above the 18 extension
                        // bits. Example: base 1 and extension 2 give (1 << 18) | 2 = 262146
                        // (0x40002).
                        this.fullIdentifier = (this.baseIdentifier << 18)
                                | this.extendedIdentifier;
                        String fullId = String.format("%d (0x%x)",
                                this.fullIdentifier,
                                this.fullIdentifier);
                        this.addFieldAnnotation(new Response(
                                this,
                                FULL_IDENTIFIER,
                                (new String[]{
                                        String.format(
                                                "Full Identifier: %s",
                                                fullId),
                                        String.format(
                                                "Full ID: %s",
                                                fullId),
                                        "Full ID", "FID"})));
                        // In an extended frame bit 12 was the SRR; its value is read back now and
                        // annotated at controlStart, the sample saved when it arrived.
                        int srr = this.frameBits.get(12);
                        this.addControlAnnotation(new Response(this, SUBSTITUTE_REMOTE_REQUEST,
                                (new String[]{String.format(
                                        "Substitute remote request: %d",
                                        srr),
                                        String.format(
                                                "SRR: %d", srr),
                                        "SRR"})));
                    }
                    if (bitIndex == 32) {
                        String tx;
                        // In the extended layout the RTR sits at index 32, and a recessive bit
                        // marks a remote frame.
                        if (bit == 1) {
                            tx = "remote";
                        } else {
                            tx = "data";
                        }
                        this.addAnnotation(new Response(this, REMOTE_REQUEST,
                                (new String[]{String.format(
                                        "Remote transmission request: %s frame",
                                        tx),
                                        String.format(
                                                "RTR: %s frame",
                                                tx), "RTR"})));
                    } else if (bitIndex == 33) {
                        this.addAnnotation(new Response(this,
                                RESERVED_BIT,
                                (new String[]{String.format(
                                        "Reserved bit 1: %d",
                                        bit),
                                        String.format(
                                                "RB1: %d", bit),
                                        "RB1"})));
                    } else if (bitIndex == 34) {
                        this.addAnnotation(new Response(this,
                                RESERVED_BIT,
                                (new String[]{String.format(
                                        "Reserved bit 0: %d",
                                        bit),
                                        String.format(
                                                "RB0: %d", bit),
                                        "RB0"})));
                    } else if (bitIndex == 35) {
                        this.fieldStart = this.clockPin;
                    } else if (bitIndex == 38) {
                        // The DLC is bits 35..38, since the subList end is exclusive. The data
                        // bits then run from 39 to dataEnd = 38 + 8 * DLC. Example: DLC 2 gives
                        // dataEnd 54, two bytes in bits 39..54. With DLC 0, dataEnd is 38, which
                        // this branch has already handled, so the next bit goes straight to the
                        // trailer.
                        this.dataLength = Integer
                                .parseInt(this.frameBits.subList(35, 39)
                                        .toString()
                                        .replaceAll(
                                                "\\[|\\]|\\,|\\ ",
                                                ""), 2);
                        this.addFieldAnnotation(new Response(
                                this,
                                DATA_LENGTH,
                                (new String[]{
                                        String.format(
                                                "Data length code: %d",
                                                this.dataLength),
                                        String.format("DLC: %d",
                                                this.dataLength),
                                        "DLC"})));
                        this.dataEnd = 38 + (this.dataLength << 3);
                    } else if (bitIndex >= 39 && bitIndex < this.dataEnd) {
                        // Only the sample index is stored; the bit values are read from frameBits
                        // once the whole data field is in.
                        this.dataBits.addLast(this.clockPin);
                    } else if (bitIndex == this.dataEnd) {
                        this.dataBits.addLast(this.clockPin);
                        // Byte i occupies frameBits s..s+7 with s = 39 + 8i. Its annotation spans
                        // from the sample of its first bit to that of its eighth. Example: byte 1
                        // uses bits 47..54 and dataBits entries 8..15.
                        for (int i = 0; i < this.dataLength; i++) {
                            int s = 38 + i * 8 + 1;
                            int data = Integer.parseInt(this.frameBits
                                            .subList(s, s + 8).toString()
                                            .replaceAll(
                                                    "\\[|\\]|\\,|\\ ", ""),
                                    2);
                            // The inherited dataPin and startPin fields hold the two sample
                            // indexes that bound the byte.
                            this.dataPin = this.dataBits.get(i << 3);
                            this.startPin = this.dataBits.get(((i + 1) << 3) - 1);
                            this.addAnnotationAt(
                                    this.dataPin, this.startPin,
                                    new Response(this, DATA_BYTE,
                                            (new String[]{
                                                    String.format(
                                                            "Data byte %d: 0x%02x",
                                                            i,
                                                            data),
                                                    String.format(
                                                            "DB %d: 0x%02x",
                                                            i,
                                                            data),
                                                    "DB"})));
                        }
                        // Cleared so the next frame collects its data samples from index 0.
                        this.dataBits.clear();
                    } else if (bitIndex > this.dataEnd) {
                        // Trailer positions are counted from dataEnd, so the same method serves
                        // both layouts.
                        found = this.processTrailerBit(bit, bitIndex);
                    }
                } else if (bitIndex == 14) {
                    // In a standard frame index 14 is reserved bit r0, and bit 12 is now known to
                    // be the RTR, so it is annotated at the sample saved in controlStart.
                    this.addAnnotation(new Response(this, RESERVED_BIT,
                            (new String[]{String.format(
                                    "Reserved bit 0: %d", bit),
                                    String.format("RB0: %d", bit),
                                    "RB0"})));
                    String tx;
                    if (this.frameBits.get(12) == 1) {
                        tx = "remote";
                    } else {
                        tx = "data";
                    }
                    this.addControlAnnotation(new Response(this, REMOTE_REQUEST,
                            (new String[]{String.format(
                                    "Remote transmission request: %s frame",
                                    tx),
                                    String.format(
                                            "RTR: %s frame", tx),
                                    "RTR"})));
                } else if (bitIndex == 15) {
                    this.fieldStart = this.clockPin;
                } else if (bitIndex == 18) {
                    // The standard DLC is bits 15..18, so the data bits run from 19 to dataEnd =
                    // 18 + 8 * DLC; for example, DLC 8 gives dataEnd 82.
                    this.dataLength = Integer.parseInt(this.frameBits
                                    .subList(15, 19).toString()
                                    .replaceAll("\\[|\\]|\\,|\\ ", ""),
                            2);
                    this.addFieldAnnotation(new Response(
                            this,
                            DATA_LENGTH,
                            (new String[]{
                                    String.format(
                                            "Data length code: %d",
                                            this.dataLength),
                                    String.format("DLC: %d",
                                            this.dataLength), "DLC"})));
                    this.dataEnd = 18 + (this.dataLength << 3);
                    // Only a warning is added; dataEnd already follows the full code, so DLC 12
                    // still reads 96 data bits.
                    if (this.dataLength > 8) {
                        this.addFieldAnnotation(new Response(
                                this,
                                WARNING,
                                (new String[]{"Data length code (DLC) > 8 is not allowed"})));
                    }
                } else if (bitIndex >= 19 && bitIndex < this.dataEnd) {
                    this.dataBits.addLast(this.clockPin);
                } else if (bitIndex == this.dataEnd) {
                    this.dataBits.addLast(this.clockPin);
                    for (int i = 0; i < this.dataLength; i++) {
                        // Same byte layout as the extended branch, but starting at bit 19: byte i
                        // is bits 19 + 8i through 26 + 8i.
                        int s = 18 + i * 8 + 1;
                        int data = Integer.parseInt(this.frameBits
                                .subList(s, s + 8).toString().replaceAll(
                                        "\\[|\\]|\\,|\\ ", ""), 2);
                        this.dataPin = this.dataBits.get(i << 3);
                        this.startPin = this.dataBits.get(((i + 1) << 3) - 1);
                        this.addAnnotationAt(this.dataPin, this.startPin,
                                (new Response(this, DATA_BYTE,
                                        new String[]{
                                                String.format(
                                                        "Data byte %d: 0x%02x",
                                                        i, data),
                                                String.format(
                                                        "DB %d: 0x%02x",
                                                        i, data),
                                                "DB"})));
                    }
                    this.dataBits.clear();
                } else if (bitIndex > this.dataEnd) {
                    found = this.processTrailerBit(bit, bitIndex);
                }
            }
            // found is true here only when processTrailerBit finished the frame; returning skips
            // the increment so the bitCount of 0 that resetFrame set is kept.
            if (found) {
                return;
            }
        }
        // Counting every bit that does not end the frame, stuff bits included, moves decodeData's
        // next sample point one bit time on.
        this.bitCount += 1;
    }

    /**
     * Each index passed in is a sample point, sampleOffset samples into its bit, so the event is
     * widened to start at the first bit's start and end at the last bit's end. Example: bitTime 8
     * and sampleOffset 6 turn a single bit sampled at 1030 into the span 1024..1032.
     */
    private void addAnnotationAt(int start, int stop, Object object) {
        this.onEvent(start - this.sampleOffset, stop
                + (int) (this.bitTime - this.sampleOffset), 0, object);
    }

    private void addAnnotation(Object object) {
        this.addAnnotationAt(this.clockPin, this.clockPin, object);
    }

    /**
     * Handles the bits after the data field (CRC, ACK, EOF).
     *
     * @return true when the end of the frame was reached
     */
    private boolean processTrailerBit(int bit, int index) {
        // Offsets from dataEnd: +1..+15 are the CRC, +16 the CRC delimiter, +17 the ACK slot, +18
        // the ACK delimiter and +19..+25 the seven EOF bits.
        if (index == this.dataEnd + 1) {
            this.fieldStart = this.clockPin;
        } else if (index == this.dataEnd + 15) {
            // The 15 CRC bits are dataEnd+1..dataEnd+15; the subList end is exclusive, hence the
            // extra 1.
            int crc = Integer
                    .parseInt(this.frameBits
                                    .subList(this.dataEnd + 1,
                                            this.dataEnd + 15 + 1).toString()
                                    .replaceAll("\\[|\\]|\\,|\\ ", ""),
                            2);
            this.addFieldAnnotation(new Response(
                    this,
                    CRC_SEQUENCE,
                    (new String[]{String.format(
                            "CRC sequence: 0x%04x", crc),
                            String.format("CRC: 0x%04x", crc),
                            "CRC"})));
        } else if (index == this.dataEnd + 16) {
            this.addAnnotation(new Response(this, CRC_DELIMITER,
                    (new String[]{String.format(
                            "CRC delimiter: %d", bit),
                            String.format("CRC d: %d", bit),
                            "CRC d"})));
            if (bit != 1) {
                this.addAnnotation(new Response(this, WARNING,
                        (new String[]{"CRC delimiter must be a recessive bit"})));
            }
        } else if (index == this.dataEnd + 17) {
            String ack;
            // Under CAN rules a dominant ACK slot means a receiver acknowledged the frame.
            if (bit == 0) {
                ack = "ACK";
            } else {
                ack = "NACK";
            }
            this.addAnnotation(new Response(this, ACK_SLOT,
                    (new String[]{String.format(
                            "ACK slot: %s", ack),
                            String.format("ACK s: %s", ack),
                            "ACK s"})));
        } else if (index == this.dataEnd + 18) {
            this.addAnnotation(new Response(this, ACK_DELIMITER,
                    (new String[]{String.format(
                            "ACK delimiter: %d", bit),
                            String.format("ACK d: %d", bit),
                            "ACK d"})));
            if (bit != 1) {
                this.addAnnotation(new Response(this, WARNING,
                        (new String[]{"ACK delimiter must be a recessive bit"})));
            }
        } else if (index != this.dataEnd + 19) {
            // Bits +20..+24 fall through with no annotation; at +25 the EOF annotation spans from
            // the sample saved at +19.
            if (index == this.dataEnd + 25) {
                this.addFieldAnnotation(new Response(this, END_OF_FRAME,
                        new String[]{"End of frame", "EOF", "E"}));
                // The last seven raw bits are the EOF bits, since stuffing is no longer checked
                // this late in the frame.
                if (!endsWith(this.rawBits, new Integer[]{
                        1, 1, 1, 1,
                        1, 1, 1})) {
                    this.addFieldAnnotation(new Response(
                            this,
                            WARNING,
                            (new String[]{"End of frame (EOF) must be 7 recessive bits"})));
                }
                // Returns decodeData to IDLE, so the next dominant sample starts a new frame.
                this.resetFrame();
                return true;
            }
            return false;
        } else {
            this.fieldStart = this.clockPin;
        }
        return false;
    }

    /**
     * Compares the tail of bits with bitSequence element by element. bits must hold at least
     * bitSequence.length entries or subList throws; both callers meet this, since the stuff check
     * needs six frame bits and the EOF check comes after a full frame.
     */
    private static boolean endsWith(LinkedList<Integer> bits,
                                    Integer[] bitSequence) {
        List<Integer> tmpBits = bits.subList(
                bits.size() - bitSequence.length, bits.size());
        Integer[] tmpArray = tmpBits.toArray(new Integer[bitSequence.length]);
        return Arrays.equals(tmpArray, bitSequence);
    }

    private void addControlAnnotation(Object object) {
        this.addAnnotationAt(this.controlStart, this.controlStart, object);
    }

    /**
     * The span runs from the saved fieldStart to the current bit, so this is called on a field's
     * last bit.
     */
    private void addFieldAnnotation(Object object) {
        this.addAnnotationAt(this.fieldStart, this.clockPin, object);
    }

    /**
     * Clears all per-frame state, with -1 meaning not yet seen; clearing rawBits means a stuff-bit
     * run never carries over from one frame into the next.
     */
    private void resetFrame() {
        this.shortName = "IDLE";
        this.frameFormat = "";
        this.dataLength = -1;
        this.frameStart = -1;
        this.rawBits.clear();
        this.frameBits.clear();
        this.bitCount = 0;
        this.dataEnd = 999;
        this.fieldStart = -1;
        this.controlStart = -1;
        this.dataBits.clear();
    }

    @Override
    public final void decodeData() throws Exception {
        if (this.channelData.length <= 0) {
            throw new Exception("Not enough data to decode.");
        }
        // bitTime is in samples per bit. Example: sampleRate 1,000,000 and bitrate "125000" give
        // 8.0, and sample_point "75" then gives sampleOffset (int)(8.0 / 100 * 75) = 6. The
        // options are strings in idToIndex, so a missing or non-numeric value throws here.
        this.bitTime = this.sampleRate
                / Double.parseDouble(this.idToIndex.get("bitrate"));
        this.sampleOffset = (int) (this.bitTime
                / 100.0D * Float.parseFloat(this.idToIndex
                .get("sample_point")));
        int canRx = Integer.parseInt(this.idToIndex.get("can_rx"));
        this.clockPin = 0;
        // clockPin is both the loop index and the sample index that the annotation helpers record;
        // it advances up to progress.
        while (this.clockPin < this.progress) {
            if (canRx >= 0) {
                this.currentBit = (int) this.channelData[canRx].snapshot[this.clockPin];
            } else {
                this.currentBit = (short) canRx;
            }
            if (this.shortName.equals("IDLE")) {
                // The bus idles recessive (1), so any other sample starts a frame.
                if (this.currentBit != 1) {
                    this.frameStart = this.clockPin;
                    this.shortName = "GET BITS";
                }
            } else if (this.shortName.equals("GET BITS")
                    && this.clockPin >= this.frameStart
                    + this.bitTime * this.bitCount + this.sampleOffset) {
                // Bit k is taken at the first sample at or past frameStart + k * bitTime +
                // sampleOffset. Example: frameStart 1000, bitTime 8 and sampleOffset 6 sample bit
                // 0 at 1006 and bit 3 at 1030.
                this.findChannelIndex(this.currentBit);
            }
            this.clockPin += 1;
        }
    }

    @Override
    protected final void reset() {
        // The base state is reset first, then the frame state returns to IDLE.
        super.reset();
        this.resetFrame();
    }
}
