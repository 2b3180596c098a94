/*
 * Describes I2cDecoder's clock input; decodeData resolves its id, scl, through idToIndex to the
 * channel it reads.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class SclChannel extends HashMap<String, String> {
	
	private I2cChannelList owner;

	SclChannel(I2cChannelList owner) {
		super();
		this.owner = owner;
		put("id", "scl");
		put("name", "SCL");
		put("desc", "Serial clock line");
	}
}
