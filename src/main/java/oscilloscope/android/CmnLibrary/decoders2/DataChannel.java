/*
 * Describes the single input channel of GuessBitrateDecoder; its id, data, is the key decodeData
 * looks up in idToIndex to find the channel.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class DataChannel extends HashMap<String, String> {
	
	private GuessBitrateChannelList owner;

	DataChannel(GuessBitrateChannelList owner) {
		super();
		this.owner = owner;
		put("id", "data");
		put("name", "Data");
		put("desc", "Data line");
	}
}
