/*
 * Maps NEC address codes to device labels shown in the STOP annotation; it holds one entry, keyed
 * 0x40.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class NecDeviceNames extends HashMap<Integer, String> {
	
	private NecDecoder owner;

	NecDeviceNames(NecDecoder owner) {
		super();
		this.owner = owner;
		
		put(0x40, "Matsui TV");
	}
}
