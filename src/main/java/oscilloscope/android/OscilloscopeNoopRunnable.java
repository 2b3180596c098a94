/*
 * Runnable with an empty body; running it has no effect.
 */
package oscilloscope.android;

final class OscilloscopeNoopRunnable implements Runnable {
	private Oscilloscope oscilloscope;
	
	OscilloscopeNoopRunnable(Oscilloscope oscilloscope) {
		this.oscilloscope = oscilloscope;
	}
	
	@Override
	public final void run() {
	}
}
