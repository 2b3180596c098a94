/*
 * Describes the data display option; I2cDecoder reads the chosen value under the key format and
 * shows each data byte as ASCII, decimal, hex, octal or binary.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class DataFormatOption extends HashMap<String, String[]> {
	
	private I2cOptionList owner;

	DataFormatOption(I2cOptionList owner) {
		super();
		this.owner = owner;
		put("id", new String[] {"format"});
		put("desc", new String[] {"Data format"});
		put("default", new String[] {"ascii"});
		put("values", new String[] {"ascii", "dec", "hex", "oct", "bin"});
	}
}
