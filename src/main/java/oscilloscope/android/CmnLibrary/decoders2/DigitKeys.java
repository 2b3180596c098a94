/*
 * Maps the codes 0 to 9 to a long and a short label, both of which are just the digit itself.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class DigitKeys extends HashMap<Integer, String[]> {
	private NecDecoder owner;
    
    DigitKeys(NecDecoder owner) {
    	super();
    	this.owner = owner;
        put(0, new String[] { "0", "0" });
        put(1, new String[] { "1", "1" });
        put(2, new String[] { "2", "2" });
        put(3, new String[] { "3", "3" });
        put(4, new String[] { "4", "4" });
        put(5, new String[] { "5", "5" });
        put(6, new String[] { "6", "6" });
        put(7, new String[] { "7", "7" });
        put(8, new String[] { "8", "8" });
        put(9, new String[] { "9", "9" });
    }
}
