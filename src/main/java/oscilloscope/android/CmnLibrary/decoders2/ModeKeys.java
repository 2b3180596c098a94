/*
 * Maps a mode code to its key-label table; code 64 gets a ControlKeys table, which reaches the
 * decoder's fallback names through this owner.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class ModeKeys extends HashMap<Integer, HashMap<Integer, String[]>> {
	
	final NecDecoder owner;
	
	ModeKeys(NecDecoder owner) {
		super();
		this.owner = owner;
		
    	put(64, new ControlKeys(this));
	}
}
