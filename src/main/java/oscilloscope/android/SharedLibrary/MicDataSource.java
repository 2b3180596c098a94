/*
 * Captures microphone audio with AudioRecord and writes it into the acquisition thread's first
 * sample ring, one byte per displayed point, or two with pairs. execute builds the recorder on
 * first use or when the verbose flag flips. It recomputes the resampling step when the time base,
 * pause or state changes, then reads until enough audio has arrived, in mode -1 with short time
 * bases first locating a trigger on a coarse copy. With FFT on, every point gets an extra slot,
 * and a native routine turns the collected history into a spectrum that fills those slots. begin
 * only stops recording; finish also releases the recorder, so the next execute builds a new one.
 */
package oscilloscope.android.SharedLibrary;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oscilloscope.android.CmnLibrary.SampleRing;
import oscilloscope.android.CmnLibrary.ScaleTables;
import oscilloscope.android.CmnLibrary.ScopeException;
import oscilloscope.android.CmnLibrary.Task;
import oscilloscope.android.CmnLibrary.LocalDevice;

public class MicDataSource extends Task {
	
	/**
	 * Native; execute passes the collected history and point count, and a null return skips the
	 * spectrum pass.
	 */
	native public int[] getMicSignalSpectrum(int[] output, float zoomSize, short[] buffer, int audioCount, int startPos, int pairs);
	
	private static Integer[] sampleRates = { 48000, 44100, 22050, 16000, 11025, 8000 };
	private static short[] channelConfigs = { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO };
	private static short[] audioFormats = { AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT };
	private AudioRecord recorder;
	private int bufferSize, sampleRate = 0, readCount, audioCount, sampleRateIndex = 0;
	private short[] buffer;
	private int[] spectrum;
	/**
	 * Every sample read in one execute call while FFT is on; it only ever grows.
	 */
	private short[] history;
	/**
	 * audioStep is input samples per output point; audioPosition is the fractional read position
	 * that stepping accumulates into.
	 */
	private double audioStep, samplesPerIteration, audioPosition = 0.0;
	private boolean reverseAudio, audioPaused, fftOn;
	private byte recordState;
	private byte[] rawBuffer = null;
	
	public MicDataSource() {
		super(0x1);
	}
	
	@Override
	public final void execute() throws ScopeException {
		thread.triggerFound = false;
		// FFT is never used in mode 0, and it doubles the slots per point.
		fftOn = (thread.fftOn && thread.mode != 0);
		thread.slotsPerPoint = fftOn ? 2 : 1;
		// reverseAudio remembers the verbose value the recorder was built with, so flipping
		// verbose forces a rebuild.
		if (recorder == null || (thread.verbose != reverseAudio)) {
			reverseAudio = thread.verbose;
			finish();
			List<Integer> sampleRatesList = new ArrayList<>(Arrays.asList(sampleRates));
			if (thread.verbose) {
				// A copy is reversed, so the static sampleRates array keeps its order.
				Collections.reverse(sampleRatesList);
			}
			if (recorder == null) {
				out: {
					// Tries mono before stereo, the rates in list order, and 16-bit before 8-bit;
					// the first combination that initializes is kept. Verbose reverses the rates
					// so 8000 Hz is tried first and multiplies the buffer by 5.
					for (short channelConfig2 : channelConfigs) {
						for (int sampleRate2 : sampleRatesList) {
							for (short audioFormat2 : audioFormats) {
								try {
									bufferSize = AudioRecord.getMinBufferSize(sampleRate2, channelConfig2, audioFormat2);
									if (bufferSize != AudioRecord.ERROR_BAD_VALUE && bufferSize != AudioRecord.ERROR) {
										bufferSize *= ((thread.verbose) ? 5 : 1);
										recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
												sampleRate2, channelConfig2, audioFormat2, bufferSize);
										if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
											// The read buffer only grows, so it can be reused
											// across rebuilds.
											if (buffer == null || bufferSize > buffer.length) {
												buffer = new short[bufferSize];
											}
											sampleRate = sampleRate2;
											android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
											break out;
										}
										// one that did not initialize is released before the next try
										recorder.release();
									}
								} catch (Exception e) {
									continue;
								}
							}
						}
					}
					// Reached only when no combination initialized.
					throw new RuntimeException("AudioRecord initialization error.");
				}
			}
		}
		if (sampleRateIndex != thread.timeBaseIndex || thread.paused || audioPaused || thread.state != recordState) {
			sampleRateIndex = thread.timeBaseIndex;
			recordState = thread.state;
			thread.triggerWindow = thread.step << 3;
			thread.elapsed = ScaleTables.timeDivisions[sampleRateIndex];
			// E.g. elapsed 0.01 s at 48000 Hz with step 50 gives 480 / 50 = 9.6 samples per point;
			// with endPos 500, one iteration needs 4800 samples.
			audioStep = thread.elapsed * sampleRate;
			audioStep /= thread.step;
			samplesPerIteration = audioStep * (thread.mode == 0 ? 1 : thread.endPos);
			audioPaused = thread.paused;
		}
		if (recorder != null) {
			audioCount = 0;
			int size = thread.triggerX * thread.step + thread.triggerWindow;
			int oi = thread.endPos;
			audioPosition = 0;
			// Sized for a full iteration plus one extra read, so usually no growth is needed
			// inside the loop.
			if (fftOn && (history == null || history.length < samplesPerIteration)) {
				history = new short[(int) (samplesPerIteration + bufferSize)];
			}
			// A recorder that lost its initialized state is dropped, and the next execute builds a
			// new one.
			if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
				finish();
				return;
			}
			if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
				recorder.startRecording();
				// This first read is overwritten by the read at the top of the loop.
				readCount = recorder.read(buffer, 0, bufferSize);
			}
			int outIndex = 0;
			int i = 0;
			// Keeps reading until a full iteration of audio has arrived, or, after a trigger,
			// until the rewound output reaches endPos.
			while (audioCount < samplesPerIteration || (thread.triggerFound && outIndex < oi)) {
				readCount = recorder.read(buffer, 0, bufferSize);
				if (readCount != AudioRecord.ERROR_INVALID_OPERATION && readCount != AudioRecord.ERROR_BAD_VALUE) {
					audioCount += readCount;
					// History grows by copying when the total read so far exceeds its length, then
					// each read is appended at its running offset.
					if (fftOn) {
						if (history.length < audioCount) {
							short[] oldData = history;
							history = new short[audioCount];
							System.arraycopy(oldData, 0, history, 0, oldData.length);
						}
						System.arraycopy(buffer, 0, history, audioCount - readCount, readCount);
					}
					if (!thread.triggerFound) {
						// Before a trigger, the output target tracks how many points the audio
						// read so far can fill.
						oi = (int) Math.round((audioCount) / audioStep);
					}
					// short time bases: look for the trigger point on a coarsely sampled copy first
					if (thread.mode == -1 && thread.timeBaseIndex < 10) {
						// Searches for the trigger at the coarse timeDivisions[12] rate, with
						// triggerWindow set to 8 for the search. The value is restored after the
						// scan.
						int ai = thread.triggerX + thread.triggerWindow;
						SampleRing f = thread.rings[0];
						thread.triggerWindow = 8;
						double elapsedFullscreen = ScaleTables.timeDivisions[12];
						double samplesPerIteration2 = (int) (sampleRate * elapsedFullscreen);
						int oic = (int) ((readCount / samplesPerIteration2) + ai);
						boolean breakout = false;
						audioPosition = 0;
						for (int inPos = 0, outPos = 0; inPos < readCount && outPos < oic; inPos = (int) ((audioPosition += samplesPerIteration2) + 0.5), outPos++) {
							int value = (int) (thread.gains[0] * buffer[inPos] / 10000.0F + thread.zeroLevels[0] + 53.0F);
							if (value > 255) {
								value = 255;
							} else if (value < 0) {
								value = 0;
							}
							if ((f.writeIndex + 1) >= SampleRing.capacity) {
								f.writeIndex = -1;
							}
							f.samples[++f.writeIndex] = (byte) value;
							if (outPos >= ai && (outPos % (thread.triggerWindow - 1)) == 0) {
								thread.triggerPosition = ((LocalDevice) thread).findTrigger(f, false, 1, 0);
								if (thread.triggerPosition != -1) {
									// Moves the start of the full-rate pass back from the hit.
									// E.g. a coarse step of 10, inPos 700, ai 20 and
									// triggerPosition 3 give 700 - (20 + 8 - 3) × 10 = 450; values
									// below 0 are clamped.
									i = (int) (inPos - (ai + (thread.triggerWindow - thread.triggerPosition)) * samplesPerIteration2);
									if (i < 0) {
										i = 0;
									}
									breakout = true;
									break;
								}
							}
						}
						thread.triggerWindow = thread.step << 3;
						// Without a hit, the full-rate pass fills the whole screen from this read.
						if (!breakout) {
							oi = thread.endPos;
						}
					}
					audioPosition = i;
					// Samples the read buffer every audioStep input samples, rounding the
					// accumulated position to the nearest index.
					for (; i < readCount && outIndex < oi; i = (int) ((audioPosition += audioStep) + 0.5), outIndex++) {
						if (thread.abort) {
							// An abort requested from elsewhere ends this acquisition pass.
							throw new ScopeException();
						}
						// The gain is divided by 10000, then the zero level is added and the
						// result is clamped to 0..255.
						int value = (int) (thread.gains[0] * buffer[i] / 10000.0F + thread.zeroLevels[0] + 53.0F);
						if (value > 255) {
							value = 255;
						} else if (value < 0) {
							value = 0;
						}
						if ((thread.rings[0].writeIndex + 1) >= SampleRing.capacity) {
							thread.rings[0].writeIndex = -1;
						}
						byte dispValue = thread.rings[0].samples[++thread.rings[0].writeIndex] = (byte) value;
						// With pairs each point is stored twice. With FFT on, one empty slot per
						// point is also left for the spectrum trace.
						if (thread.pairs) {
							if ((thread.rings[0].writeIndex + 1) >= SampleRing.capacity) {
								thread.rings[0].writeIndex = -1;
							}
							thread.rings[0].samples[++thread.rings[0].writeIndex] = dispValue;
							if (fftOn) {
								if ((thread.rings[0].writeIndex + 1) >= SampleRing.capacity) {
									thread.rings[0].writeIndex = -1;
								}
								thread.rings[0].writeIndex++;
							}
						}
						if (fftOn) {
							if ((thread.rings[0].writeIndex + 1) >= SampleRing.capacity) {
								thread.rings[0].writeIndex = -1;
							}
							thread.rings[0].writeIndex++;
						}
						// Checks for a trigger every triggerWindow - 1 points past size. A hit
						// rewinds outIndex so the trigger lands triggerWindow - triggerPosition
						// points before size, then fills up to endPos.
						if (!thread.triggerFound && thread.mode == -1 && outIndex >= size && (outIndex % (thread.triggerWindow - 1)) == 0) {
							thread.triggerPosition = ((LocalDevice) thread).findTrigger(thread.rings[0], thread.pairs, thread.slotsPerPoint, 0);
							if (thread.triggerPosition != -1 && size > 0) {
								thread.triggerFound = true;
								outIndex = size - (thread.triggerWindow - thread.triggerPosition);
								oi = thread.endPos;
							}
						}
					}
					// Carries the phase into the next read. E.g. audioStep 9.6 and audioCount 1000
					// give 999 % 9.6 = 0.6, so i = 9.
					i = (int) (audioStep - (audioCount - 1) % audioStep);
					if (thread.mode == 0) {
						// In mode 0, startPos is set to twice the points produced and later sets
						// the spectrum length.
						thread.startPos = outIndex << 1;
					}
				} else {
					Log.e("", "error reading: " + (readCount == AudioRecord.ERROR_INVALID_OPERATION ? "ERROR_INVALID_OPERATION" : "ERROR_BAD_VALUE"));
					break;
				}
			}
			// the second trace shows the spectrum of the recorded history
			if (fftOn) {
				// Derived from the recorder's rate and the rate table at the current time-base
				// index; the result goes to the native spectrum routine as its zoom.
				float zoom = (float) (sampleRate / 2.0F / 10.0 / (ScaleTables.sampleRates[sampleRateIndex] * 25.0));
				// The spectrum array only grows, to startPos entries.
				if (spectrum == null || spectrum.length < thread.startPos) {
					spectrum = new int[thread.startPos];
				}
				spectrum = getMicSignalSpectrum(spectrum, zoom, history, audioCount, thread.startPos, thread.pairs ? 1 : 0);
				if (spectrum != null) {
					thread.rings[0].reserve(thread.startPos * thread.slotsPerPoint);
					// Each bin skips the slot that holds the waveform byte and writes the next,
					// mirroring the waveform loop's write-then-skip pattern. With pairs, the two
					// skipped slots are followed by two bins written back to back.
					for (int i2 = 0; i2 < thread.startPos; i2++) {
						int value = (int) (thread.gains[1] * spectrum[i2] + thread.zeroLevels[1] + 53.0F);
						if (value > 255) {
							value = 255;
						} else if (value < 0) {
							value = 0;
						}
						if ((thread.rings[0].writeIndex + 1) >= SampleRing.capacity) {
							thread.rings[0].writeIndex = -1;
						}
						thread.rings[0].writeIndex++;
						if (thread.pairs) {
							if ((thread.rings[0].writeIndex + 1) >= SampleRing.capacity) {
								thread.rings[0].writeIndex = -1;
							}
							thread.rings[0].writeIndex++;
							if ((thread.rings[0].writeIndex + 1) >= SampleRing.capacity) {
								thread.rings[0].writeIndex = -1;
							}
							thread.rings[0].samples[++thread.rings[0].writeIndex] = (byte) value;
							// With pairs, two spectrum bins are used per loop pass.
							i2++;
							value = (int) (thread.gains[1] * spectrum[i2] + thread.zeroLevels[1] + 53.0F);
							if (value > 255) {
								value = 255;
							} else if (value < 0) {
								value = 0;
							}
						}
						if ((thread.rings[0].writeIndex + 1) >= SampleRing.capacity) {
							thread.rings[0].writeIndex = -1;
						}
						thread.rings[0].samples[++thread.rings[0].writeIndex] = (byte) value;
					}
				}
			}
		}
	}
	
	/**
	 * Only stops an active recording; the recorder is kept for reuse.
	 */
	@Override
	final public void begin() {
		if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
			if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				recorder.stop();
			}
		}
	}
	
	/**
	 * Stops and releases the recorder and restores the default thread priority; the null recorder
	 * makes the next execute search the formats again.
	 */
	@Override
	final public void finish() {
		if (recorder != null) {
			Log.d("", "shut down recorder");
			begin();
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
			recorder.release();
			recorder = null;
		}
	}
}
