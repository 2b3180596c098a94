/*
 * Describes I2cDecoder's data input; decodeData looks up its id, sda, to find the channel sampled
 * for bits.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class SdaChannel extends HashMap<String, String> {
	
	private I2cChannelList owner;

	SdaChannel(I2cChannelList owner) {
		super();
		this.owner = owner;
		put("id", "sda");
		put("name", "SDA");
		put("desc", "Serial data line");
	}
}
