/*
 * Lists the input channels for CanDecoder; it holds one entry, the can_rx line descriptor, built
 * with this list as owner.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.ArrayList;
import java.util.HashMap;

final class CanChannelList extends ArrayList<HashMap<String, String>> {
	
	private CanDecoder owner;

	CanChannelList(CanDecoder owner) {
		super();
		this.owner = owner;
		add(new CanRxChannel(this));
	}
}
