/*
 * Maps each event key used by I2cDecoder to a template Response that holds its status index and
 * its long and short labels. The decoder copies status and args from these templates. The status
 * numbers match the indices that I2cRowList assigns: 5 goes to the bits row, and 0–4 and 6–9 go to
 * the address/data row.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

import oscilloscope.android.CmnLibrary.Response;

final class I2cAnnotationMap extends HashMap<String, Response> {
	
	private I2cDecoder owner;

	I2cAnnotationMap(I2cDecoder owner) {
		super();
		this.owner = owner;
		put("START", new Response(owner, 0, new String[] {"Start", "S"}));
		put("START REPEAT", new Response(owner, 1, new String[] {"Start repeat", "Sr"}));
		put("STOP", new Response(owner, 2, new String[] {"Stop", "P"}));
		put("ACK", new Response(owner, 3, new String[] {"ACK", "A"}));
		put("NACK", new Response(owner, 4, new String[] {"NACK", "N"}));
		put("BIT", new Response(owner, 5, new String[] {"Bit", "B"}));
		put("ADDRESS READ", new Response(owner, 6, new String[] {"Address read", "AR"}));
		put("ADDRESS WRITE", new Response(owner, 7, new String[] {"Address write", "AW"}));
		put("DATA READ", new Response(owner, 8, new String[] {"Data read", "DR"}));
		put("DATA WRITE", new Response(owner, 9, new String[] {"Data write", "DW"}));
	}
}
