/*
 * Estimates a signal's bitrate from the shortest run between level changes on one data channel.
 * decodeData walks the visible samples and times each run between two edges. Each time a run is
 * shorter than every earlier one, it emits sampleRate divided by that run length, rounded, as an
 * annotation spanning the run.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import oscilloscope.android.CmnLibrary.Response;
import oscilloscope.android.CmnLibrary.SignalDecoder;

public class GuessBitrateDecoder extends SignalDecoder {

	public static final String DECODER_NAME = "Guess bitrate";

	public GuessBitrateDecoder() {
		name = "guess_bitrate";
		label = "Guess bitrate";
		category = "Guess bitrate/baudrate";
		description = "Guess the bitrate/baudrate of a UART (or other) protocol.";
		
		optionNames = new String[] {"logic"};
		optionValues = new String[] {"guess_bitrate"};
		
		rows = new GuessBitrateChannelList(this);
		annotationRows = new GuessBitrateRowList(this);
		
		buildIdMap();
		
		sampleRate = -1;
		
		reset();
	}

	@Override
	protected final void decodeData() {
		if (channelData == null || channelData.length <= 0)
			throw new RuntimeException("Not enough data to decode.");
		
		int data, last, data_idx;
		
		// -1 is not a logic level, so the first sample registers as a change without being timed
		// as an edge.
		last = -1;
		
		progress = channelData[0].visibleSamples;
				
		data_idx = Integer.parseInt(idToIndex.get("data"));
				
		for (clockPin = 0; clockPin < progress; clockPin++) {
			data = channelData[data_idx].snapshot[clockPin];
			
			if (data != last) {
				// the first level seen is not an edge
				if (last != -1) {
					// isInitialized marks that no edge has been seen yet; the first real edge only
					// records pinIndex, because a run needs an edge at each end.
					if (isInitialized) {
						pinIndex = clockPin;
						
						isInitialized = false;
					} else {
						int count = clockPin - pinIndex;
						
						// report each new shortest pulse as a bitrate
						if (lastPin == -1 || count < lastPin) {
							lastPin = count;
							
							// The rate is rounded by adding 0.5 before truncation; for example,
							// 1000000 samples/s with a 104-sample run gives 9615.38 + 0.5 =
							// 9615.88, reported as 9615.
							Response res = new Response(this, 0, new String[] { String.format("%d", (int) ((float) sampleRate / lastPin + (float) 0.5)) });
							
							onEvent(pinIndex, clockPin, 0, res);
						}
						
						// Each edge starts the next run, whether or not the run just ended was a
						// new minimum.
						pinIndex = clockPin;
					}
				}
				
				last = data;
			}
		}
	}
}
