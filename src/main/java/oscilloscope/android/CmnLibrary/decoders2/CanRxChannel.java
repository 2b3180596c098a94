/*
 * Describes one input channel as id, name and description strings; the id can_rx is the key used
 * for this channel.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class CanRxChannel extends HashMap<String, String> {
	
	private CanChannelList owner;

	CanRxChannel(CanChannelList owner) {
		super();
		this.owner = owner;
		put("id", "can_rx");
		put("name", "CAN RX");
		put("desc", "CAN bus line");
	}
}
