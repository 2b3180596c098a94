/*
 * Runs math channels end to end. compute fills channels 0 and 1 (A and B) with known repeating
 * ramps, puts each formula on a channel from 3 onward, asks for processing and waits for the
 * results. The tests then compare each math trace with the same arithmetic done on A and B in
 * volts. The results arrive after a delay, so every test waits before reading the buffers and
 * shuts the data provider down at the end.
 */
package oscilloscope.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import oscilloscope.android.CmnLibrary.WaveformTrace;

/** Math channels D..G over the device channels, computed by the native library. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MathTest {

    private static final int N = 100;

    /** Loads A and B as a frame does, sets the formulas as the math dialog does, runs the math. */
    private static Oscilloscope compute(String... formulas) throws Exception {
        Oscilloscope a = AcquisitionTest.start();
        a.dataProvider.updateMode(2);
        // A cycles 100..139 every 40 samples and B runs down from 80 to 56 every 25 samples, so at
        // k=30 A is 130 and B is 75. The different periods keep A-B from being a constant.
        short[] ch0 = new short[N], ch1 = new short[N];
        for (int k = 0; k < N; k++) {
            ch0[k] = (short) (100 + k % 40);
            ch1[k] = (short) (80 - k % 25);
        }
        a.channels[0].loadWithOffset(ch0, N, 5, false, false, 0);
        a.channels[1].loadWithOffset(ch1, N, 5, false, false, 1);
        // Formula j goes to channel 3+j, so four formulas fill channels 3 to 6.
        for (int j = 0; j < formulas.length; j++) {
            a.channels[3 + j].mathActive = true;
            a.channels[3 + j].label = formulas[j];
        }
        a.state.refreshChannelList();
        a.state.processSamples(2, false, a.dataProvider.getMode());
        // Polls for at most 200 × 10 ms = 2 s until channel 3 holds N samples. If it never does,
        // the loop just ends and the assertions fail rather than hang.
        for (int i = 0; i < 200 && a.channels[3].getSampleTotal() != N; i++)
            Thread.sleep(10);
        // Only channel 3 is polled, so this pause gives the other math channels time to finish
        // too.
        Thread.sleep(100);
        return a;
    }

    private static double volts(Oscilloscope a, int channel, int k) {
        WaveformTrace c = a.channels[channel];
        // Subtracts the channel's getTimeOffset(), cast to short, from the raw sample as its zero,
        // then scales the difference by getValue(false) to get volts.
        return (c.getBackBuffer()[k] - (short) c.getTimeOffset()) * c.getValue(false);
    }

    @Test
    public void formulasGiveTheirTraces() throws Exception {
        Oscilloscope a = compute("A-B", "A*2", "(A+B)/2", "-(A)+B*3");
        for (int k = 0; k < N; k++) {
            double va = volts(a, 0, k), vb = volts(a, 1, k);
            // Math samples are scaled with no offset subtracted. Channel 3's unit is applied to
            // channels 4 to 6 as well, so all math channels are expected to share one scale. The
            // tolerance of one unit allows one step of rounding.
            double unit = a.channels[3].getValue(false);
            assertEquals(va - vb, a.channels[3].getBackBuffer()[k] * unit, unit);
            assertEquals(va * 2, a.channels[4].getBackBuffer()[k] * unit, unit);
            assertEquals((va + vb) / 2, a.channels[5].getBackBuffer()[k] * unit, unit);
            assertEquals(-va + vb * 3, a.channels[6].getBackBuffer()[k] * unit, unit);
        }
        a.dataProvider.shutdown();
    }

    @Test
    public void aFormulaThatDoesNotParseResetsItsChannel() throws Exception {
        Oscilloscope a = compute("A-B", "A*2");
        // First confirms that A*2 was computed, so the zeros checked later come from the bad
        // formula and not from a channel that never ran.
        assertEquals(volts(a, 0, 7) * 2, a.channels[4].getBackBuffer()[7] * a.channels[4].getValue(false), 0.1);
        // Two operators in a row, so this formula does not parse.
        a.channels[4].label = "A+*B";
        a.state.refreshChannelList();
        a.state.processSamples(2, false, a.dataProvider.getMode());
        Thread.sleep(300);
        // Checks 2000 samples, far more than N, so the whole stretch the buffer can hold must be
        // cleared, not only the part that held the trace.
        for (int k = 0; k < 2000; k++)
            assertEquals(0, a.channels[4].getBackBuffer()[k]);
        // Channel 3's A-B still holds its N samples: one bad formula leaves the other math
        // channels as they were.
        assertEquals(N, a.channels[3].getSampleTotal());
        a.dataProvider.shutdown();
    }
}
