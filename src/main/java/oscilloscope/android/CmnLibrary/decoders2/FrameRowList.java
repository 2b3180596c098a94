/*
 * Groups CanDecoder's annotation types into three display rows: bits, fields and warnings. Each
 * row is a DecoderConfig built from the owner, a row id, a label and the annotation indices that
 * row shows.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.ArrayList;

import oscilloscope.android.CmnLibrary.DecoderConfig;

final class FrameRowList extends ArrayList<DecoderConfig> {
	
	private CanDecoder owner;

	FrameRowList(CanDecoder owner) {
		super();
		this.owner = owner;
		add(new DecoderConfig(owner, "bits", "Bits", new int[] {15, 17}));
		add(new DecoderConfig(owner, "fields", "Fields", new int[] {0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14}));
		add(new DecoderConfig(owner, "warnings", "Warnings", new int[] {16}));
	}
}
