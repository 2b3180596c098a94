/*
 * Describes the sample point option of BitrateOptionList: percentages stored as strings, a default
 * of 70.0, four presets and a custom choice.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class SamplePointOption extends HashMap<String, String[]> {
	
	private BitrateOptionList owner;

	SamplePointOption(BitrateOptionList owner) {
		super();
		this.owner = owner;
		put("id", new String[] {"sample_point"});
		put("desc", new String[] {"Sample point (%)"});
		put("default", new String[] {"70.0"});
		put("values", new String[] {"50.0", "60.0", "70.0", "80.0", "custom"});
	}
}
