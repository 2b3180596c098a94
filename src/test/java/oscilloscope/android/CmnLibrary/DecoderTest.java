/*
 * Runs each protocol decoder over synthetic two-level waveforms and checks the texts of the events
 * it produces. Signal builds a waveform as runs of samples. decode loads every signal into a
 * WaveformTrace, builds its measurements so the 0/1 levels are known, creates the decoder by
 * index, sets the sample rate and options, runs begin and collects args[0] of each event's
 * Response. Each test synthesises one protocol's bit timing at a chosen sample rate and looks for
 * the expected strings. The decoder field is kept after decode, so a test can inspect the events
 * further or render them.
 */
package oscilloscope.android.CmnLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import oscilloscope.android.CmnLibrary.render.TraceRenderer;
import oscilloscope.android.CmnLibrary.render.TraceSegment;
import oscilloscope.android.SharedLibrary.ColorPaint;
import oscilloscope.android.SharedLibrary.CopyablePath;

/**
 * Each decoder as the app runs it: created by DecoderConfig, fed WaveformTrace channels whose 0/1
 * levels ScopeMeasure has taken from the loaded samples, options set in its id map.
 */
@RunWith(RobolectricTestRunner.class)
public class DecoderTest {

    /**
     * Shared by every decode call; decode resets its density and font size each time, because the
     * symbol size checked in the UART test derives from them.
     */
    private final OscState state = new OscState();

    /** Two-level signal built run by run. */
    static final class Signal {
        /**
         * Spare capacity may follow the first n samples; only levels[0..n) are signal.
         */
        short[] levels = new short[0];
        int n;

        Signal run(int level, int count) {
            // Capacity at least doubles, or grows to exactly what is needed if more is appended,
            // so building a long signal stays linear.
            if (n + count > levels.length)
                levels = Arrays.copyOf(levels, Math.max(2 * levels.length, n + count));
            // Any nonzero level becomes 100 and zero stays 0, so the measurement step sees exactly
            // two levels.
            Arrays.fill(levels, n, n + count, (short) (level != 0 ? 100 : 0));
            n += count;
            return this;
        }
    }

    private List<String> decode(int index, double sampleRate, String[] options, Signal... signals) throws Exception {
        state.density = 1;
        state.fontSizePx = 16;
        List<WaveformTrace> channels = new ArrayList<>();
        for (int ch = 0; ch < signals.length; ch++) {
            WaveformTrace trace = TraceTest.channel();
            trace.renderType = 0;
            // Only the first n samples are copied, which drops the spare capacity; the last
            // argument ch is the channel's index.
            trace.loadWithOffset(Arrays.copyOf(signals[ch].levels, signals[ch].n), signals[ch].n, 5, false, false, ch);
            // The measurements must be built before decoding, since they set the 0/1 levels the
            // decoder reads.
            state.measure.buildMeasurements(trace, null, true);
            channels.add(trace);
        }
        // The decoder is created afresh on each call, so options from an earlier decode never
        // carry over.
        decoder = DecoderConfig.createDecoder(index);
        decoder.state = state;
        decoder.setSource(new ColorPaint(Color.GREEN));
        decoder.setSampleRate(sampleRate);
        // options must hold key, value pairs; each key is put in idToIndex with its value as a
        // string.
        for (int i = 0; i < options.length; i += 2)
            decoder.idToIndex.put(options[i], options[i + 1]);
        decoder.begin(0, 0, channels);
        List<String> texts = new ArrayList<>();
        // The first argument of each event's response is its text, in the order the decoder
        // produced the events.
        for (DecodeEvent e : decoder.getEvents())
            texts.add(((Response) e.getData()).args[0]);
        return texts;
    }

    private SignalDecoder decoder;

    /**
     * The line idles high for 200 samples, then sends a start bit 0, eight data bits LSB first and
     * a stop bit 1, then idles again. Each bit ends at round((bit + 1) × samplesPerBit), so
     * rounding never accumulates: at 1 MHz and 9600 baud a bit is 104.17 samples, and the runs
     * come out 104, 104, 105 and so on.
     */
    private static Signal uart(int value, double samplesPerBit) {
        Signal s = new Signal().run(1, 200);
        int done = 0;
        for (int bit = 0; bit < 10; bit++) {
            // For 'A' (0x41) the data bits go out as 1, 0, 0, 0, 0, 0, 1, 0.
            int level = bit == 0 ? 0 : bit == 9 ? 1 : (value >> (bit - 1)) & 1;
            int end = (int) Math.round((bit + 1) * samplesPerBit);
            s.run(level, end - done);
            done = end;
        }
        return s.run(1, 200);
    }

    @Test
    public void uartDecodesACharacterAndIsDrawn() throws Exception {
        // rx set to 0 names channel 0 as the input, and baudrate 9600 matches the generated
        // timing.
        List<String> texts = decode(3, 1e6, new String[] { "rx", "0", "baudrate", "9600" }, uart('A', 1e6 / 9600));
        assertTrue(texts.toString(), texts.contains("A"));
        assertTrue(texts.toString(), texts.contains("Start bit"));
        assertTrue(texts.toString(), texts.contains("Stop bit"));
        // Status 8 tells the stop bit's event apart from other bit classes; the test expects that
        // code and no other.
        for (DecodeEvent e : decoder.getEvents())
            if (((Response) e.getData()).args[0].equals("Stop bit"))
                assertEquals("the stop bit's class, not the parity bit's", 8, ((Response) e.getData()).status);

        // The renderer is given the same 1000 × 400 range as the traces and fed the decoder as its
        // source; getSegments builds its segments from the decoder's events.
        TraceRenderer trace = new TraceRenderer(new ColorPaint(Color.GREEN), null, new CopyablePath());
        trace.setPosition(320);
        trace.setRange(1000, 400);
        trace.setSource(decoder);
        trace.getSegments();
        assertTrue(trace.getSegmentCount() > 0);
        // The symbol size must come out as fontSizePx 16 × 1.2.
        assertEquals(16 * 1.2, trace.symbolSize, 0.01);
        TraceSegment first = trace.getSegments()[0];
        // xs[3] beyond xs[0] shows the first segment has a positive width.
        assertTrue(first.xs[3] > first.xs[0]);
    }

    @Test
    public void bitrateGuessFindsTheUartRate() throws Exception {
        // No options are set; the last event's text carries the estimated rate.
        List<String> texts = decode(2, 1e6, new String[] {}, uart('A', 1e6 / 9600));
        double guess = Double.parseDouble(texts.get(texts.size() - 1));
        // Must land within 1 % of 9600.
        assertEquals(9600, guess, 96);
    }

    @Test
    public void spiDecodesAWordOnMosi() throws Exception {
        // Each bit is a clock pulse (low 10, then high 10) while MOSI holds the bit for the same
        // 20 samples, MSB first, so 0xA5 goes out as 1, 0, 1, 0, 0, 1, 0, 1.
        Signal clk = new Signal().run(0, 10), mosi = new Signal().run(0, 10);
        for (int bit = 7; bit >= 0; bit--) {
            int b = (0xA5 >> bit) & 1;
            clk.run(0, 10).run(1, 10);
            mosi.run(b, 20);
        }
        clk.run(0, 10);
        mosi.run(0, 10);
        // Channel 0 is the clock and channel 1, named by the mosi option, carries the data; format
        // hex makes the word read as A5.
        List<String> texts = decode(0, 1e6, new String[] { "mosi", "1", "format", "hex" }, clk, mosi);
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.contains("A5")));
    }

    @Test
    public void i2cDecodesAWriteToAnAddress() throws Exception {
        // Both lines idle high. SDA falls at sample 20 while SCL stays high until sample 30, which
        // is the start condition.
        Signal scl = new Signal().run(1, 20), sda = new Signal().run(1, 20);
        scl.run(1, 10).run(0, 10);
        sda.run(0, 20); // start
        // Each byte goes out as nine bits from bit 8 down. Shifting left by one puts 0 in bit 0,
        // the ACK slot, so 0xA0 << 1 sends 0xA0, that is address 0x50 with write bit 0, followed
        // by an ACK.
        for (int value : new int[] { 0xA0 << 1, 0x41 << 1 }) { // address 0x50 write, then 'A', each ACKed
            for (int bit = 8; bit >= 0; bit--) {
                int b = (value >> bit) & 1;
                // SCL goes low 10, high 20, low 10 while SDA holds the bit for all 40 samples, so
                // SDA only changes while SCL is low.
                scl.run(0, 10).run(1, 20).run(0, 10);
                sda.run(b, 40);
            }
        }
        // SCL rises 10 samples in and SDA rises 10 samples after that, while SCL is high, which is
        // the stop condition.
        scl.run(0, 10).run(1, 30);
        sda.run(0, 20).run(1, 20); // stop
        List<String> texts = decode(1, 1e6, new String[] {}, scl, sda);
        assertTrue(texts.toString(), texts.contains("Address write: 50"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Data write")));
    }

    @Test
    public void oneWireDecodesResetPresenceAndBitsAtARateWithFractionalSlots() throws Exception {
        // 400 kHz: 2.5 us a sample
        Signal owr = new Signal().run(1, 40).run(0, 200).run(1, 28).run(0, 48).run(1, 200);
        // At 2.5 us a sample: reset low 200 is 500 us, the gap of 28 is 70 us and presence low 48
        // is 120 us; this write 1 is low 3 samples (7.5 us) in a 28-sample (70 us) slot.
        owr.run(0, 3).run(1, 25); // write 1
        // Low 16 samples is 40 us, a short write 0.
        owr.run(0, 16).run(1, 12); // write 0, short
        owr.run(0, 28).run(1, 4); // write 0 held low 70 us, past the slot time
        owr.run(1, 40);
        // Both write-0 slots must decode as 0, hence a count of two, and both must come after the
        // 1.
        List<String> texts = decode(4, 400e3, new String[] {}, owr);
        assertTrue(texts.toString(), texts.contains("Reset"));
        assertTrue(texts.toString(), texts.contains("Presence: true"));
        int one = texts.indexOf("Bit: 1");
        assertTrue(texts.toString(), one >= 0 && texts.indexOf("Bit: 0") > one);
        assertEquals(texts.toString(), 2, texts.stream().filter("Bit: 0"::equals).count());
    }

    @Test
    public void oneWireNotesTheOverdriveSkipAndDecodesAtOverdriveSpeed() throws Exception {
        // normal speed at 400 kHz: reset, presence, Overdrive Skip ROM (0x3C, LSB first), one slot more
        Signal owr = new Signal().run(1, 40).run(0, 200).run(1, 28).run(0, 48).run(1, 200);
        // Nine slots from bit 0 upwards: 0x3C LSB first is 0, 0, 1, 1, 1, 1, 0, 0, and bit 8 of
        // 0x3C is 0, which gives the one extra slot.
        for (int bit = 0; bit < 9; bit++)
            if (((0x3C >> bit) & 1) != 0)
                owr.run(0, 3).run(1, 25);
            else
                owr.run(0, 16).run(1, 12);
        owr.run(1, 40);
        List<String> texts = decode(4, 400e3, new String[] {}, owr);
        assertTrue(texts.toString(), texts.contains("Entering overdrive mode"));

        // the overdrive option at 5 MHz (0.2 us a sample): a 70 us reset, presence, bits 1 and 0
        Signal od = new Signal().run(1, 40).run(0, 350).run(1, 15).run(0, 60).run(1, 200);
        // At 0.2 us a sample the 15-sample gap is 3 us and the 60-sample presence is 12 us; this
        // slot is 40 samples, 8 us.
        od.run(0, 5).run(1, 35); // write 1: low 1 us
        od.run(0, 30).run(1, 10); // write 0: low 6 us
        od.run(1, 40);
        // Without the overdrive option these short timings would not be read as reset and
        // presence.
        texts = decode(4, 5e6, new String[] { "overdrive", "yes" }, od);
        assertTrue(texts.toString(), texts.contains("Reset"));
        assertTrue(texts.toString(), texts.contains("Presence: true"));
        int one = texts.indexOf("Bit: 1");
        assertTrue(texts.toString(), one >= 0 && texts.indexOf("Bit: 0") > one);
    }

    @Test
    public void necDecodesAddressAndCommand() throws Exception {
        // 100 kHz, active low
        Signal ir = new Signal().run(1, 100).run(0, 900).run(1, 450);
        // Address 0x40, its inverse 0xBF, command 0x10 and its inverse 0xEF, each LSB first. Every
        // bit is low 560 us, then high 1.69 ms for a 1 or 570 us for a 0.
        for (int value : new int[] { 0x40, 0xBF, 0x10, 0xEF })
            for (int bit = 0; bit < 8; bit++)
                ir.run(0, 56).run(1, ((value >> bit) & 1) != 0 ? 169 : 57);
        // A final 560 us mark, a 40 ms gap, then a 9 ms low, a 2.25 ms high and another mark,
        // followed by idle.
        ir.run(0, 56).run(1, 4000).run(0, 900).run(1, 225).run(0, 56).run(1, 100);
        List<String> texts = decode(5, 100e3, new String[] {}, ir);
        assertTrue(texts.toString(), texts.contains("Address: 0x40"));
        assertTrue(texts.toString(), texts.contains("Command: 0x10"));
    }

    @Test
    public void canDecodesAStandardFrame() throws Exception {
        List<Integer> bits = new ArrayList<>();
        // SOF, the 11-bit identifier 0x123, RTR, IDE and r0, a 4-bit data length of 1 and one data
        // byte 0x55, all MSB first.
        bits.add(0); // SOF
        for (int i = 10; i >= 0; i--)
            bits.add((0x123 >> i) & 1);
        bits.addAll(Arrays.asList(0, 0, 0)); // RTR, IDE, r0
        for (int i = 3; i >= 0; i--)
            bits.add((1 >> i) & 1);
        for (int i = 7; i >= 0; i--)
            bits.add((0x55 >> i) & 1);
        // A CRC-15 is computed over the unstuffed bits from SOF onwards: the register shifts left,
        // keeping 15 bits, and is XORed with 0x4599 whenever the incoming bit differs from the bit
        // shifted out.
        int crc = 0;
        for (int b : bits) {
            int next = b ^ ((crc >> 14) & 1);
            crc = (crc << 1) & 0x7FFF;
            if (next != 0)
                crc ^= 0x4599;
        }
        for (int i = 14; i >= 0; i--)
            bits.add((crc >> i) & 1);
        // 8 samples a bit at 1 MHz is 125 kbit/s, matching the bitrate option passed below.
        Signal rx = new Signal().run(1, 40);
        int same = 0, last = -1;
        // The stuffing covers everything up to the end of the CRC. After five equal bits the
        // complement is inserted, and it counts as the first bit of the next run, so same restarts
        // at 1 with last set to the inserted bit.
        for (int b : bits) { // stuffed after five equal bits
            rx.run(b, 8);
            same = b == last ? same + 1 : 1;
            last = b;
            if (same == 5) {
                rx.run(1 - b, 8);
                last = 1 - b;
                same = 1;
            }
        }
        // These fields follow the CRC, so they are not stuffed.
        rx.run(1, 8).run(0, 8).run(1, 8 * 11); // CRC delimiter, ACK, ACK delimiter, EOF, idle
        List<String> texts = decode(6, 1e6, new String[] { "bitrate", "125000" }, rx);
        // 0x123 is 291 in decimal.
        assertTrue(texts.toString(), texts.contains("Identifier: 291 (0x123)"));
        assertTrue(texts.toString(), texts.contains("Data byte 0: 0x55"));
    }
}
