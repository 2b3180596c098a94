/*
 * Describes the bitrate option held by BitrateOptionList as keyed string arrays: id, description,
 * a default of 1000000, and the allowed values including custom.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class BitrateOption extends HashMap<String, String[]> {
	
	private BitrateOptionList owner;

	BitrateOption(BitrateOptionList owner) {
		super();
		this.owner = owner;
		put("id", new String[] {"bitrate"});
		put("desc", new String[] {"Bitrate (bits/s)"});
		put("default", new String[] {"1000000"});
		put("values", new String[] {"1000000", "custom"});
	}
}
