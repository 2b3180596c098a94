/*
 * Holds the two option descriptors for a CanDecoder, bitrate then sample point, and builds each
 * one with this list as its owner.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.ArrayList;
import java.util.HashMap;

final class BitrateOptionList extends ArrayList<HashMap<String, String[]>> {
	
	private CanDecoder owner;

	BitrateOptionList(CanDecoder owner) {
		super();
		this.owner = owner;
		add(new BitrateOption(this));
		add(new SamplePointOption(this));
	}
}
