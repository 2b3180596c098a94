/*
 * Defines the only annotation row for GuessBitrateDecoder; it shows annotation index 0, the status
 * decodeData gives every bitrate Response.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.ArrayList;

import oscilloscope.android.CmnLibrary.DecoderConfig;

final class GuessBitrateRowList extends ArrayList<DecoderConfig> {
	
	private GuessBitrateDecoder owner;

	GuessBitrateRowList(GuessBitrateDecoder owner) {
		super();
		this.owner = owner;
		add(new DecoderConfig(owner, "bitrate", "Bitrate / baudrate", new int[] {0}));
	}
}
