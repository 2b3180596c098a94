/*
 * Fixed lookup tables for unit names, volts per division, time divisions, labels, sample rates and
 * probe factors. The time division, label and sample rate arrays all have 22 entries, so a single
 * index can address all three.
 */
package oscilloscope.android.CmnLibrary;

public final class ScaleTables
{
	public final static String[][] unitNames = { { "", "", "", "", "", "", "" }, { "", "", "", "", "", "", "" }, { "", "", "", "", "", "", "" } };

	/**
	 * The first two entries are float literals widened to double, so they are not exactly the
	 * decimal values written, unlike the double literals beside them.
	 */
	public final static double[] voltsPerDivision = { 0.004f, 0.008f, 0.02, 0.04, 0.08, 0.2, 0.4 };

	public final static double[] voltsSteps = { 0.04, 0.08, 0.2, 0.4, 0.8 };

	public final static double[] timeDivisions = { 0.00000002f, 0.00000004f, 0.00000008f, 0.00000016f, 0.00000032f, 0.0000008f, 0.0000016f, 0.000004f, 0.000008f, 0.00002f, 0.00004f, 0.00008f, 0.0002f, 0.0004f, 0.0008f, 0.002f, 0.004f, 0.008f, 0.02, 0.04, 0.08, 0.2 };
	
	public final static String[] labels = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
	
	public final static double[] sampleRates = { 80000f, 40000f, 16000f, 8000f, 4000f, 1600f, 800f, 400f, 160f, 80f, 40f, 16f, 8f, 4f, 1.6, 0.8, 0.4, 0.16, 0.08, 0.04, 0.016f, 0.008f };

	// probe dividers by unit code (see OscState.getChannelScaleCode): 1X, 10X, 100X
	public final static double[] probeFactors = { 10, 1, 0.1 };

	/**
	 * Not final, so any code can change these defaults at run time.
	 */
	public static float defaultGainX = 20, defaultGainY = 20;

	/**
	 * Empty array: any index into it throws ArrayIndexOutOfBoundsException.
	 */
	public final static char[][] glyphs = {};

}
