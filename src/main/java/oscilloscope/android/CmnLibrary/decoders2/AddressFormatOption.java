/*
 * Describes the address display option as id, description, default and allowed values; I2cDecoder
 * checks for "shifted" to drop the read/write bit from a shown address.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;

final class AddressFormatOption extends HashMap<String, String[]> {
	
	private I2cOptionList owner;

	AddressFormatOption(I2cOptionList owner) {
		super();
		this.owner = owner;
		put("id", new String[] {"address_format"});
		put("desc", new String[] {"Displayed slave address format"});
		put("default", new String[] {"shifted"});
		put("values", new String[] {"shifted", "unshifted"});
	}
}
