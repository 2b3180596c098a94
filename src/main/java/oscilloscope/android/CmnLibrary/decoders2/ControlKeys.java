/*
 * Maps integer key codes to a pair of labels, a long name and a short one, starting from the
 * decoder's fallback names and adding eight control keys.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class ControlKeys extends HashMap<Integer, String[]> {
	
	private ModeKeys owner;
    
    ControlKeys(ModeKeys owner) {
    	super();
    	this.owner = owner;
        
        // Copied first, so the eight puts below replace any fallback entries that share those
        // codes.
        putAll(owner.owner.fallbackNames);
        
        put(11, new String[] { "-/--", "-/--" });
        put(16, new String[] { "Mute", "M" });
        put(18, new String[] { "Standby", "StBy" });
        put(26, new String[] { "Volume up", "Vol+" });
        put(27, new String[] { "Program up", "P+" });
        put(30, new String[] { "Volume down", "Vol-" });
        put(31, new String[] { "Program down", "P-" });
        put(68, new String[] { "AV", "AV" });
    }
}
