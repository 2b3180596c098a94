/*
 * Decodes I²C traffic from sampled SCL and SDA channels with a state machine kept in shortName:
 * FIND START, FIND ADDRESS, FIND ACK and FIND DATA. decodeData acts only on samples where either
 * line changes, then dispatches on the state. handleStart begins a frame, shiftInBit collects
 * eight bits on SCL rising edges and emits bit and byte annotations, and the ACK state reports ACK
 * or NACK. Annotation spans travel through the shared dataPin and startPin fields, so these are
 * set just before each emitAnnotation call.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.Map;

import oscilloscope.android.CmnLibrary.Response;
import oscilloscope.android.CmnLibrary.Segment;
import oscilloscope.android.CmnLibrary.SignalDecoder;

public class I2cDecoder extends SignalDecoder {

	public static final String DECODER_NAME = "I\u00b2C";

	public I2cDecoder() {
		name = "i2c";
		label = "I²C";
		category = "Inter-Integrated Circuit";
		description = "Two-wire, multi-master, serial bus.";
		optionNames = new String[] {"logic"};
		optionValues = new String[] {"i2c"};
		rows = new I2cChannelList(this);
		tableRows = new I2cOptionList(this);
		annotationRows = new I2cRowList(this);
		buildIdMap();
		
		sampleRate = -1;
		
		reset();
	}

	/**
	 * Reset decoder state.
	 */
	@Override
	protected final void reset() {
		super.reset();
		
		bitCount = 0;
		shiftReg = 0;
		// direction -1 means no read/write bit has been decoded yet.
		direction = -1;
		// repeated 0 makes the next START print as a plain START rather than a repeated one.
		repeated = 0;
		shortName = "FIND START";
		// Both lines start idle high, so SDA falling while SCL stays high counts as the first
		// START.
		sdaPrev = 1;
		sclPrev = 1;
		// -1 is not a sample level, so the first sample is treated as a change.
		prevPins[0] = -1;
		prevPins[1] = -1;
		startSample2 = -1;
		edgeCount = 0;
	}

	/**
	 * Template responses looked up by annotationKey for their status and labels.
	 */
	private Map<String, Response> annotations = new I2cAnnotationMap(this);
	/**
	 * Last SCL and SDA levels, used to skip samples where neither line changed.
	 */
	private short [] prevPins = {-1, -1};
	/**
	 * bitCount counts 0–7 within a byte, shiftReg accumulates the bits, direction is 1 for write,
	 * 0 for read and -1 when unknown, and repeated marks that a START has already been seen.
	 */
	private int bitCount, shiftReg, direction, repeated;
	private int sclPrev, sdaPrev, startSample2, edgeCount;
	/**
	 * Chosen from the current state and direction before each annotation.
	 */
	private String annotationKey;

	/// Emit an annotation.
	private void emitAnnotation(Object type) {
		// The span runs from dataPin to startPin, so callers must set both first.
		onEvent(dataPin, startPin, 0, type);
	}

	/**
	 * SCL has transitioned from low to high.
	 */
	private boolean isSclRising(short scl) {
		return sclPrev == 0 && scl == 1;
	}

	/**
	 * SDA transitioned from high to low, with SCL high.
	 */
	private boolean isStartCondition(short scl, short sda) {
		// Used to begin a frame and also, in FIND DATA, to catch a repeated START.
		return sdaPrev == 1 && sda == 0 && scl == 1;
	}

	/**
	 * Shift in bits from SDA.
	 */
	private void shiftInBit(short sdaCurrent) {
		// Bits enter at the LSB and move up, so eight calls with 1,0,1,0,0,0,0,1 leave 0xA1.
		shiftReg <<= 1;
		shiftReg |= sdaCurrent;
		if( bitCount == 0 ) {
			// The first bit's sample is kept in stopPin as the start of the byte's span.
			stopPin = clockPin;
		}
		
		// addFirst puts the newest bit at index 0, so index 1 is the previous bit and index 2 the
		// one before it.
		pendingEvents.addFirst(new Segment(sdaCurrent, clockPin, clockPin));
		
		if( bitCount > 0 ) {
			// Extends the previous bit's end to this rising edge, so each bit lasts until the next
			// clock.
			pendingEvents.get(1).length = clockPin;
		}
		
		if( bitCount == 7 ) {
			// On the eighth bit, lastPin becomes the seventh bit's width, and the last bit, which
			// has no successor, is stretched by it. For example, with bits at samples 100, 110, …,
			// 170, lastPin is 170−160 = 10 and bit 8 spans 170–180.
			lastPin = pendingEvents.get(1).length - pendingEvents.get(2).length;
			pendingEvents.get(0).length += lastPin;
		}
		
		// bitCount stays 7 during the eighth call, so the code below runs once per byte.
		if (bitCount < 7) {
			bitCount += 1;
			return;
		}

		// Address and data are transmitted MSB-first.
		int bits = shiftReg;

		if( shortName.equals("FIND ADDRESS") ) {
			// The address byte's low bit is the read/write flag: 1 gives read (direction 0) and 0
			// gives write (direction 1).
			direction = (((shiftReg & 0x01) != 0)) ? 0 : 1;
			
			// idToIndex also carries option values; with shifted, the flag bit is dropped, so 0xA1
			// shows as 0x50.
			if( idToIndex.get("address_format").equals("shifted") ) {
				bits = shiftReg >> 1;
			}
		}

		if(shortName.equals("FIND ADDRESS") && direction == 1) {
			annotationKey = "ADDRESS WRITE";
		} else if(shortName.equals("FIND ADDRESS") && direction == 0) {
			annotationKey = "ADDRESS READ";
		} else if(shortName.equals("FIND DATA") && direction == 1) {
			annotationKey = "DATA WRITE";
		} else if(shortName.equals("FIND DATA") && direction == 0) {
			annotationKey = "DATA READ";
		}
			
		// The byte spans from the first bit to one bit width past the last bit.
		dataPin = stopPin;
		startPin = clockPin+lastPin;
		// Each bit Segment becomes a status-5 annotation labelled with its bit value.
		for(Segment segment : pendingEvents) {	
			onEvent(segment.offset, segment.length, 0, new Response(this, 5, new String[] {String.valueOf(segment.type)}));
		}
				
		// Emit the combined 'data/address-rw' bit value annotation.
		if (annotationKey.startsWith("ADDRESS")){
			// The R/W annotation covers only the eighth bit (170–180 in the example above), and
			// the address value then covers 100–170.
			dataPin = clockPin;
			startPin = clockPin+lastPin;
			String longToken = "Read";
			String midToken = "Rd";
			String shortToken = "R";
			if( direction != 0 ) {
				longToken = "Write";
				midToken = "Wr";
				shortToken = "W";
			}
			String [] args = {longToken, midToken, shortToken};
			emitAnnotation(new Response(this, annotations.get(annotationKey).status, args));
		
			dataPin = stopPin;
			startPin = clockPin;
			// There are three label lengths, such as "Address write: 50", "AW: 50" and "50".
			args = new String[] {String.format("%s: %02X", annotations.get(annotationKey).args[0], bits), String.format("%s: %02X", annotations.get(annotationKey).args[1], bits), String.format("%02X", bits)};
			emitAnnotation(new Response(this, annotations.get(annotationKey).status, args));
		} else {
			// Hex conversion.
			String bit_str = "["+String.format("%02X", bits)+"]";
			String form = idToIndex.get("format");
	
			// Only codes 31 to 126 become a character; every other value keeps the bracketed hex.
			if (form.equals("ascii")) {
				if (bits > 30 && bits < 127)
					bit_str = String.valueOf((char) bits);
			} else if (form.equals("dec")) {
				bit_str = String.valueOf(bits);
			} else if (form.equals("hex")) {
				// Hex here is not zero-padded, so 0x0A shows as A.
				bit_str = String.format("%s", Integer.toHexString(bits)).toUpperCase();
			} else if (form.equals("oct")) {
				bit_str = String.format("%s", Integer.toOctalString(bits));
			} else if (form.equals("bin")) {
				// Pads to eight binary digits, so 5 becomes 00000101.
				bit_str = String.format("%8s", Integer.toBinaryString(bits)).replace(' ', '0');
			}
			
			String [] args = {String.format("%s: %s", annotations.get(annotationKey).args[0],bit_str),
			String.format("%s: %s", annotations.get(annotationKey).args[1],bit_str),
			bit_str};
			emitAnnotation(new Response(this, annotations.get(annotationKey).status, args));
		}
		
		// Done with this packet.
		shiftReg = 0;
		// Clears the byte state and waits for the acknowledge bit that follows each byte.
		bitCount = 0;
		pendingEvents.clear();
		shortName = "FIND ACK";
	}

	/**
	 * This function is called whenever a START condition is seen.
	 */
	private void handleStart() {
		// A START is a zero-width annotation at its own sample.
		dataPin = startPin = clockPin;
		startSample2 = clockPin;
		edgeCount = 0;
		// repeated is set by every START and cleared only by STOP, so a second START before a STOP
		// is labelled as repeated.
		annotationKey = (repeated == 1) ? "START REPEAT" : "START";
		emitAnnotation(annotations.get(annotationKey));
		shortName = "FIND ADDRESS";
		shiftReg = 0;
		bitCount = 0;
		repeated = 1;
		direction = -1;
		pendingEvents.clear();
	}

	/**
	 * Decode the I²C protocol and handle repeated START conditions.
	 */
	@Override
	public final void decodeData() throws Exception {
		if(channelData.length < 2){
			throw new Exception("Not enough data to decode.");
		}
		
		// idToIndex holds channel indices as strings, keyed by channel id.
		int scl_idx = Integer.parseInt(idToIndex.get("scl"));
		int sda_idx = Integer.parseInt(idToIndex.get("sda"));
	
		// clockPin is a shared field that handleStart, shiftInBit and the emit calls read as the
		// current sample.
		for (clockPin = 0; clockPin < progress; clockPin++) {
			short scl = (short) channelData[scl_idx].snapshot[clockPin];
			short sda = (short) channelData[sda_idx].snapshot[clockPin];
	
			// State machine.
			if (prevPins[0] != scl || prevPins[1] != sda) {
				prevPins[0] = scl;
				prevPins[1] = sda;
				edgeCount += 1;
			} else {
				continue;
			}
	
			if( shortName.equals("FIND START") ) {
				// Wait for a START condition.
				if (isStartCondition(scl, sda)){
					handleStart();
				}
				
			} else if( shortName.equals("FIND ADDRESS") ) {
				// Wait for a transition of SCL from low to high.
				if (isSclRising(scl)){
					shiftInBit(sda);
				}
			} else if( shortName.equals("FIND DATA") ) {
				// Wait for a transition of SCL from low to high.
				if (!isSclRising(scl)) {
					// A change other than a rising SCL may be a repeated START or a STOP.
					if (isStartCondition(scl, sda)){
						handleStart();
					} else if (((sdaPrev == 0) && (sda == 1)) && (scl == 1)) {
						// SDA low->high rising edge while SCL is high -> stop bit.
						annotationKey = "STOP";
						dataPin = clockPin;
						startPin = clockPin;
						emitAnnotation(new Response(this, annotations.get(annotationKey).status, annotations.get(annotationKey).args));
						shortName = "FIND START";
						repeated = 0;
						direction = -1;
						pendingEvents.clear();
					}
				}else {
					// SCL rose, so SDA is sampled as the next data bit.
					shiftInBit(sda);
				}
			} else if( shortName.equals("FIND ACK") ) {
				// Wait for a transition of SCL from low to high.
				if (isSclRising(scl)) {
					dataPin = clockPin;
					// The ACK annotation is one bit wide, using lastPin from the byte just
					// finished.
					startPin = clockPin+lastPin;
					// SDA high on the ninth clock means NACK.
					annotationKey = (sda == 1) ? "NACK" : "ACK";
					emitAnnotation(new Response(this, annotations.get(annotationKey).status, annotations.get(annotationKey).args));
					// The next byte is data whether or not it was acknowledged.
					shortName = "FIND DATA";
				}
			}
	
			// Updated only on samples where a line changed.
			sclPrev = scl;
			sdaPrev = sda;
		}
	}
}
