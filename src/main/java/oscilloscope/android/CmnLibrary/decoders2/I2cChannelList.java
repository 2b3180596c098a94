/*
 * Lists I2cDecoder's two input channels, SCL then SDA; decodeData resolves their ids, scl and sda,
 * to channel indices.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.ArrayList;
import java.util.HashMap;

final class I2cChannelList extends ArrayList<HashMap<String, String>> {
	
	private I2cDecoder owner;

	I2cChannelList(I2cDecoder owner) {
		super();
		this.owner = owner;
		add(new SclChannel(this));
		add(new SdaChannel(this));
	}
}
