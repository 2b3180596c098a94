/*
 * Holds I2cDecoder's two user options in order, address format then data format; their chosen
 * values are read back through idToIndex.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.ArrayList;
import java.util.HashMap;

final class I2cOptionList extends ArrayList<HashMap<String, String[]>> {
	
	private I2cDecoder owner;

	I2cOptionList(I2cDecoder owner) {
		super();
		this.owner = owner;
		add(new AddressFormatOption(this));
		add(new DataFormatOption(this));
	}
}
