/*
 * Lists the input channels for GuessBitrateDecoder; it holds only the data line descriptor, built
 * with this list as owner.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.ArrayList;
import java.util.HashMap;

final class GuessBitrateChannelList extends ArrayList<HashMap<String, String>> {
	
	private GuessBitrateDecoder owner;

	GuessBitrateChannelList(GuessBitrateDecoder owner) {
		super();
		this.owner = owner;
		add(new DataChannel(this));
	}
}
