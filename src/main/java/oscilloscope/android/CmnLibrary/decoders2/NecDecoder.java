/*
 * Decodes the NEC infrared remote protocol from one channel by comparing timed intervals against
 * sample-count thresholds. reset derives those thresholds from sampleRate, so they are meaningful
 * only after reset runs with a positive rate. decodeData measures the interval between successive
 * entries into the active level. It matches that interval to a leader, repeat, 0 bit or 1 bit
 * while stepping through IDLE, ADDRESS, ADDRESS#, COMMAND, COMMAND# and STOP in shortName. readBit
 * accumulates bits LSB-first, finishFrame emits or rejects each byte and its partner, and STOP
 * looks up the device and command labels.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.HashMap;
import java.util.Map;

import oscilloscope.android.CmnLibrary.Response;
import oscilloscope.android.CmnLibrary.SignalDecoder;

public class NecDecoder extends SignalDecoder {

	public static final String DECODER_NAME = "IR NEC";

	public NecDecoder() {
		name = "ir_nec";
		label = "IR NEC";
		category = "IR NEC";
		description = "NEC infrared remote control protocol.";
		optionNames = new String[] {"logic"};
		optionValues = new String[] {"ir_nec"};
		
		rows = new DescriptorList(this);
		tableRows = new ExtraDescriptorList(this);
		annotationRows = new AnnotationRows(this);
		
		buildIdMap();
		
		sampleRate = -1;
		
		reset();
	}
	
	// tolerance
	private int tolerance;
	
	// pulse lengths in samples
	private int leaderTicks;
	private int repeatTicks;
	private int bit0Ticks;
	private int bit1Ticks;
	/**
	 * Used for the stop-bit annotation width and to skip past the stop burst after a repeat code.
	 */
	private int stopTicks;
	
	// event in progress
	private int bitCount;
	/**
	 * Bits of the current byte pair, LSB first; a leader resets it to 0.
	 */
	private long frameBits;
	/**
	 * First byte of the last address and command pairs, used for the name lookup in STOP.
	 */
	private long addressCode, commandCode;
	
	// sample numbers where the current event started and where a bit edge occured
	private int lastEdge;
	/**
	 * Start of the next annotation, because emitAnnotation spans frameStart to clockPin.
	 */
	private int frameStart;
	/**
	 * Saved leader start, so the final device annotation covers the whole frame.
	 */
	private int leaderStart;
	private int pulseStart;
	
	// signal levels
	private short activeLevel;
	private short prevLevel;
	
	// device names
	private Map<Integer, String> deviceNames = new NecDeviceNames(this);
	
	Map<Integer, String[]> fallbackNames = new DigitKeys(this);
	
	// device annotations
	private HashMap<Integer, HashMap<Integer, String[]>> deviceCommandNames = new ModeKeys(this);
	
	// annotation formats per state
	private Map<String, Response> annotationFormats = new ChannelSymbolMap(this);

	// emit a stop bit annotation starting at pos
	private void findChannelIndex(int pos) {
		// Status 4 with four labels of decreasing length; the span is stopTicks samples long.
		onEvent(pos, pos+stopTicks, 0, new Response(this, 4, new String[] {"Stop bit", "Stop", "St", "S"}));
	}
	
	private void emitValue(long valueData) {
		// The template is chosen by the current state; the value is formatted as hex after the
		// first three labels, and the third label alone is the shortest form.
		Response actData = annotationFormats.get(shortName);
		
		emitAnnotation(new Response(this, actData.status, new String[] { String.format("%s: 0x%02X", actData.args[0], valueData),
				String.format("%s: 0x%02X", actData.args[1], valueData),
				String.format("%s: 0x%02X", actData.args[2], valueData),
				actData.args[2]
		}));
	}
	
	private void emitAnnotation(Object data) {
		// Spans from frameStart to the current sample.
		onEvent(frameStart, clockPin, 0, data);
	}
	
	private void emitPulse(String type) {
		// emit AGC pulse annotation
		onEvent(frameStart, pulseStart, 0, new Response(this, 1, new String[] {"AGC pulse", "AGC", "A"}));
		
		// emit pauses
		onEvent(pulseStart, clockPin, 0, new Response(this, (type.equals("Long")) ? 2 : 3, new String[] { type + " pause", String.format("%s-pause", type.substring(0, 1)), String.format("%sP", type.substring(0, 1)), "P" }));
	}
	
	// add one bit to the list of bits currently being received
	private void readBit(int pos) {
		// pos is an interval length, not a sample number. If it fits neither window, bitVal stays
		// -1: no bit is added, but lastEdge still moves. At 1 MHz the windows are roughly 1124±99
		// and 2249±99 samples.
		int bitVal = -1;
		
		// check pulse length
		if ((pos >= bit0Ticks-tolerance) && (pos <= bit0Ticks+tolerance))
			bitVal = 0;
		else if ((pos >= bit1Ticks-tolerance) && (pos <= bit1Ticks+tolerance))
			bitVal = 1;
			
		// emit annotation
		if ((bitVal == 0) || (bitVal == 1)) {
			Response data = new Response(this, 0, new String [] { String.format("%d", bitVal) });
			
			onEvent(lastEdge, clockPin, 0, data);
			
			// Bits fill from bit 0 upward, so the first received bit is the LSB.
			frameBits |= (bitVal << bitCount);
			bitCount++;
		}

		// The next bit's interval is measured from here.
		lastEdge = clockPin;
	}
	
	// check frame and reset
	// return: True if no error was encountered
	private boolean finishFrame() {
		
		// the upper byte must share no set bits with the lower byte
		long xorVal = (((frameBits >>> 8) & (frameBits & 0xFF)));
		
		String frameType = shortName;
		
		// After eight bits the first byte is emitted and kept; the partner byte then fills bits
		// 8–15 without a reset. With 16 bits, for example 0xBF40, the upper byte 0xBF is emitted
		// because 0xBF AND 0x40 is 0.
		if (bitCount == 8) {
			if (shortName.equals("ADDRESS"))
				addressCode = frameBits;
			if (shortName.equals("COMMAND"))
				commandCode = frameBits;
			emitValue(frameBits);
			frameStart = clockPin;
			return true;
		}
		else if (xorVal == 0)
			emitValue(frameBits >>> 8);
		else
			emitAnnotation(new Response(this, 12, new String[] { String.format("%s error: " + "0x%04X", frameType, frameBits) }));
		
		// Every 16-bit result clears the accumulator and restarts spans here; the return value
		// sends the caller to the next state or back to IDLE.
		bitCount = 0;
		frameBits = 0;
		lastEdge = frameStart = clockPin;
		return xorVal == 0;
	}

	@Override
	protected final void decodeData() throws Exception {
		//Get correct IR signal channel
		
		if (channelData.length <= 0) {
			throw new Exception("Not enough data to decode.");
		}
				
		int data, irIndex;
		int count;
		
		// idToIndex gives the ir channel index as a string.
		irIndex = Integer.parseInt(idToIndex.get("ir"));
		
		// scan through whole channel
		for (clockPin = 0; clockPin < progress; clockPin++) {
			data = channelData[irIndex].snapshot[clockPin];
			
			if (prevLevel != data) {
				// Leaving the active level marks where the burst ended and the pause began.
				if (data != activeLevel) {
					pulseStart = clockPin;
				} else {
					// Entering the active level closes an interval measured from lastEdge, the
					// previous such entry, which covers one burst plus its pause.
					count = clockPin - lastEdge;
					if (shortName.equals("IDLE")) {
						if (count >= leaderTicks-tolerance && count <= leaderTicks+tolerance) {
							emitPulse("Long");
							emitAnnotation(new Response(this, 5, new String[] { "Leader code", "Leader", "LC", "L" }));
							// frameStart was set at the previous active entry, so it marks where
							// the leader began.
							leaderStart = frameStart;
							bitCount = 0;
							frameBits = 0;
							shortName = "ADDRESS";
						} else if (count >= repeatTicks-tolerance && count <= repeatTicks+tolerance) {
							emitPulse("Short");
							// The stop bit is annotated after the repeat pause, and clockPin jumps
							// ahead by stopTicks so those samples are not scanned.
							findChannelIndex(clockPin);
							clockPin += stopTicks;
							emitAnnotation(new Response(this, 10, new String[] { "Repeat code", "Repeat", "RC", "R" }));
							bitCount = 0;
							frameBits = 0;
						}
						
						// Every active entry in IDLE, matched or not, restarts timing here.
						lastEdge = frameStart = clockPin;
					} else if (shortName.equals("ADDRESS")) {
						readBit(count);
						
						// At eight bits finishFrame returns true, so the state moves on to collect
						// the partner byte.
						if (bitCount == 8) {
							if (finishFrame())
								shortName = "ADDRESS#";
							else
								shortName = "IDLE";
						}
					} else if (shortName.equals("ADDRESS#")) {
						readBit(count);
						
						// bitCount continues from 8, so 16 means the partner byte is complete.
						if (bitCount == 16) {
							if (finishFrame())
								shortName = "COMMAND";
							else
								shortName = "IDLE";
						}
					} else if (shortName.equals("COMMAND")) {
						readBit(count);
						
						// finishFrame cleared bitCount after the address pair, so eight bits again
						// complete the command byte.
						if (bitCount == 8) {
							if (finishFrame())
								shortName = "COMMAND#";
							else
								shortName = "IDLE";
						}
					} else if (shortName.equals("COMMAND#")) {
						readBit(count);
						
						if (bitCount == 16) { 
							if (finishFrame())
								shortName = "STOP";
							else
								shortName = "IDLE";
						}
					} else if (shortName.equals("STOP")) {
						// The interval ending here is not checked against any width; the stop bit
						// is drawn starting at lastEdge, the end of the last bit.
						findChannelIndex(lastEdge);
						
						String device = "Unknown device";
						
						// Unknown address or command codes keep the fallback labels.
						if (deviceNames.containsKey((int) addressCode))
							device = deviceNames.get((int) addressCode);
						
						String[] cmdLookup = {"Unknown", "Unk"};
						
						if (deviceCommandNames.containsKey((int) addressCode)) {
							Map<Integer, String[]> opCodes = deviceCommandNames.get((int) addressCode);
							
							if (opCodes.containsKey((int) commandCode))
								cmdLookup = opCodes.get((int) commandCode);
						}
						
						String[] devValues = { String.format("%s: %s", device, cmdLookup[0]),
								String.format("%s: %s", device, cmdLookup[1]),
								String.format("%s", cmdLookup[1])
						};
						
						// Status 11 spans from the leader start to the end of the stop bit.
						onEvent(leaderStart, lastEdge + stopTicks, 0, new Response(this, 11, devValues));
						
						lastEdge = frameStart = clockPin;
						
						shortName = "IDLE";
					}
				}
				
				// Updated only on a change, so repeated equal samples are ignored.
				prevLevel = (short) data;
			}
		}
	}
	
	@Override
	protected final void reset() {
		super.reset();
		
	    shortName = "IDLE";
	    leaderStart = pulseStart = frameStart = lastEdge = 0;
	    
	    prevLevel = activeLevel = -1;
	    
	    // bitCount and frameBits are set to -1 until a leader sets both to 0.
	    bitCount = -1;
	    frameBits = commandCode = addressCode = -1;
	    
	    // calculate rounded thresholds
	    tolerance = (int) (sampleRate * 0.0001) - 1;
	    leaderTicks = (int) (sampleRate * 0.01350) - 1;
	    repeatTicks = (int) (sampleRate * 0.01125) - 1;
	    bit0Ticks = (int) (sampleRate * 0.001125) - 1;
	    bit1Ticks = (int) (sampleRate * 0.002250) - 1;
	    stopTicks = (int) (sampleRate * 0.000652) - 1;
	    
	    // active-low gives activeLevel 0 and any other polarity gives 1; prevLevel starts at the
	    // opposite level, so the first entry into the active level counts as an edge.
	    activeLevel = (short) (!(idToIndex.get("polarity").equals("active-low")) ? 1 : 0);
	    prevLevel = (short) (activeLevel == 0 ? 1 : 0);
	}
}
