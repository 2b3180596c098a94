/*
 * Assigns I2cDecoder's annotation statuses to display rows: status 5 (single bits) to bits, 0–4
 * and 6–9 to address/data, and 10 to warnings.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.ArrayList;

import oscilloscope.android.CmnLibrary.DecoderConfig;

final class I2cRowList extends ArrayList<DecoderConfig> {
	
	private I2cDecoder owner;

	I2cRowList(I2cDecoder owner) {
		super();
		this.owner = owner;
		add(new DecoderConfig(owner, "bits", "Bits", new int[] {5}));
		add(new DecoderConfig(owner, "addr-data", "Address/Data", new int[] {0, 1, 2, 3, 4, 6, 7, 8, 9}));
		add(new DecoderConfig(owner, "warnings", "Warnings", new int[] {10}));
	}
}
