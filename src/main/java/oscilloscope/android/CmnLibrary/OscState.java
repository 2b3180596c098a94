/*
 * Holds the shared oscilloscope display and acquisition state, and turns captured channel samples
 * into math-channel traces through a native routine. refreshChannelList picks the active math
 * channels and calls processSamples. Under bufferLock, processSamples copies the physical
 * channels' samples and settings into the "ready" buffers. computeSignals then swaps them to the
 * "pending" side, hands them to doSigMath and loads each returned array into its math trace. In
 * frame mode 6 that math runs at once on the caller's thread; otherwise isDataPending is set and a
 * PollingThread picks it up. The other methods pass trigger, mode, freeze and channel-order
 * settings to the device and the traces.
 */
package oscilloscope.android.CmnLibrary;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import oscilloscope.android.CmnLibrary.render.TraceRenderer;

public class OscState
{
    /**
     * The native library backs doSigMath. An IOException from the load is only printed, so the
     * class still initialises, and a later doSigMath call would then fail with an
     * UnsatisfiedLinkError.
     */
    static
    {
        try
        {
            NativeLoader.loadLibrary("/lib/libarnativlib.so");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public OscDevice device;

    public CursorTrace timeTrigger;

    public OffsetTrace voltTrigger;

    /**
     * Shared static trigger configuration; updateChannel reads its dirty flag, trigger mode and
     * channel name.
     */
    public static TriggerConfig model = TriggerConfig.getInstance();

    // Tells if something is selected
    public volatile int selectedChannel = -1;

    /**
     * Set to true at the end of every computeSignals run.
     */
    public volatile boolean isReady = true;

    public volatile boolean isEnabled = true;

    public float displayWidth = 255.0F;

    public float displayHeight = 255.0F;

    public boolean isAcquiring = false;

    public boolean isLocked = false;

    public String deviceName = null;

    public float timeScale = 1F;

    public float zoomOffset;

    public float density;

    public float zoomLevel = 1F;

    public int horizontalPosition;

    public int verticalPosition;

    // Time base index
    public int timebaseIndex = 14;

    /**
     * Timebase index captured on pause or freeze; computeSampleRate uses it instead of
     * timebaseIndex while isPaused or isFrozen.
     */
    public int savedTimebase;

    /**
     * Seven channel numbers in selection order, one per entry of channels; it starts as 0..6 and
     * selectChannel moves the chosen number to the front.
     */
    public volatile int[] channelOrder = new int[7]; 
    
    public boolean isScanning;
    
    /**
     * Index of the channel the trigger follows; updateChannel sets it to 0, 1 or 2 from the names
     * "CH1" to "CH3".
     */
    public int activeChannel = 0;

    public ScopeMeasure measure = new ScopeMeasure(this);

    public boolean isTriggered;

    public boolean isPaused;

    public boolean isFrozen = false;

    /**
     * One entry per math-channel slot, with "" for inactive slots so positions stay aligned; it is
     * empty when no math channel is active, which makes processSamples pause the math thread.
     */
    private String[] channelNames = new String[]{};

    private int lastSelected;

    public float fontSizePx;

    /**
     * Seven traces, with the physical channels first and the math channels (renderType 3) after
     * them. The constructor only allocates the array, so every entry must be assigned before any
     * method that walks it runs.
     */
    public WaveformTrace[] channels;

    public BatteryStatus battery = new BatteryStatus();

    /**
     * Data structures used for computation
     */
    private short[] levels = null;

    /**
     * Sized to the physical channel count by processSamples and filled with each channel's
     * getValue; like levels, it is passed straight to doSigMath.
     */
    private double[] voltsPerUnit = null;

    /**
     * One scale per channelNames entry, taken from the math channels' getValue(false).
     */
    private double[] mathScales = null;

    private double traceOffset = 0D;

    private double traceOffsetBase = 0D;

    private short[][] sampleBuffers = null;

    /**
     * Index of the first math channel. Each swap sets it to the physical channel count, so result
     * array jdx belongs to channels[firstChannelIndex + jdx].
     */
    private int firstChannelIndex = 0;

    private int channelCount = 0;

    private int sampleCount = 0;

    /**
     * Producer-side sample count; swapBuffers copies it into sampleCount, which the math run uses.
     */
    private int readySampleCount = 0;

    /**
     * Package-private because PollingThread reads it to decide whether to sleep.
     */
    int mathFrameMode = 0;

    private int frameMode = 0;

    private int frameOffset = 0;

    private int mathFrameOffset = 0;

    private boolean isPacked = false;

    /**
     * Together with readySamples, this forms a double buffer. processSamples fills readySamples
     * under bufferLock, and swapBuffers exchanges the two references so doSigMath reads this array
     * while the next capture fills the other.
     */
    private short[][] pendingSamples = null;    
    
    private short[][] readySamples = null;    
    
    private double pendingScale = 0.1D;

    private double readyScale = 0.1D;
    
    /**
     * Guards channelCount, the ready* and frame fields, and the buffer swap between processSamples
     * and computeSignals.
     */
    private Object bufferLock = new Object();

    private PollingThread processingThread = null;

    /**
     * Volatile because the polling thread reads it in its loop without taking bufferLock; the same
     * holds for isDataPending.
     */
    volatile boolean isRunning = true;

    volatile boolean isDataPending = false;

    private boolean isInterleaved = false;

    public List<WaveformTrace> decoders;

    public List<TraceRenderer> annotations;

    public boolean isSelected = false;

    public boolean isVerticalLocked = false;

    public boolean isHorizontalLocked = false;

    public boolean holdPending;

    public boolean stopRequested;

    public volatile boolean drawing;

    public boolean isFftEnabled;

    public boolean isXYFormat;

    public int textHeight;

    public int screenWidth;

    public int screenHeight;

    /**
     * X-Y display: the device then sends channel 1 against channel 2 as one trace (packet type 9).
     */
    public final void setXYFormat(boolean xy)
    {
        isXYFormat = xy;
        // The final argument gives the four-byte length of the command array.
        device.sendCommand(new byte[] {106, 24, (byte) (xy ? 1 : 0), 0}, 4);
    }

    public OscState()
    {
        // The channels array is created with seven null slots, which the caller must fill.
        resetChannelOrder();
        annotations = new ArrayList<>();
        decoders = new ArrayList<>();
        channels = new WaveformTrace[7];
    }

    /**
     * @param data
     * @param length
     * 
     * @return
     */
    public static final String bytesToString(short [] data, int length)
    {
        // A null array or a non-positive length yields an empty string.
        if (data == null || length <= 0)
        {
            return "";
        }

        // Each short becomes one char until the first zero, which is not included. For example,
        // length 4 with a zero at index 2 gives a two-char string. A length beyond data.length
        // throws ArrayIndexOutOfBoundsException unless a zero ends the loop first.
        char [] chars = new char[length];

        int idx = 0;
        for (; idx < length; idx ++)
        {
            chars[idx] = (char)data[idx];
            
            if (data[idx] == 0)//i.e. '\0' - end of c string
            {
                break;
            }
        }

        return String.copyValueOf(chars, 0, idx);
    }

    /**
     * Method does sigmath for every channel
     */
    void computeSignals(boolean state)
    {
        // Swapping first gives this run one consistent snapshot of the last processSamples call.
        // It also clears isDataPending, so data that arrives while the math runs starts another
        // run.
        swapBuffers();
        // Perform signal processing in native code
        sampleBuffers = doSigMath(pendingSamples, firstChannelIndex, channelNames, sampleCount, levels,
                voltsPerUnit, mathScales, pendingScale, mathFrameOffset, isInterleaved ? 1 : 0);
        
        // jdx walks the result arrays while idx walks the traces from the first math channel; the
        // loop stops when either runs out.
        int jdx = 0;
        
        for (int idx = firstChannelIndex; idx < channels.length
            && jdx < channelNames.length; idx ++, jdx ++)
        {
            channels[idx].renderType = 3;
            
            // A missing or empty result array clears the trace instead of loading it.
            if (sampleBuffers != null && sampleBuffers[jdx] != null &&
                    sampleBuffers[jdx].length > 0)
            {
                // isLocked and the caller's flag are merged into one argument; the polling thread
                // passes false and processSamples passes isSimpleAdc.
                channels[idx].loadStream(sampleBuffers[jdx], sampleCount,
                        mathFrameMode, isLocked || state,
                        isInterleaved, idx, traceOffset, traceOffsetBase);
            }
            else
            {
                channels[idx].resetBuffers();
            }
        }
        isReady = true;
    }

    /**
     * Native signal math, returns one sample array per math channel.
     */
    private native short[][] doSigMath(
        short[][] segments, int alignIndex,
        String[] signalCodes, int sampleCount, short[] levels,
        double[] offsets, double[] scales, double sampleRate, int index, int inverted);

    /**
     * Copies the producer-side fields into those that doSigMath and the math traces read, and
     * exchanges the sample buffers. All of this happens under bufferLock, so processSamples cannot
     * change them halfway.
     */
    private void swapBuffers()
    {
        synchronized (bufferLock)
        {
            firstChannelIndex = channelCount;
            sampleCount = readySampleCount;
            mathFrameMode = frameMode;
            pendingScale = readyScale;
            mathFrameOffset = frameOffset;
            
            short[][] swapBuffer = pendingSamples;
            pendingSamples = readySamples;
            readySamples = swapBuffer;
            
            isDataPending = false;
        }
    }

    /**
     * 
     * @param sampleCount
     * 
     * @return
     */
    public final double computeSampleRate(int sampleCount)
    {
        // The result is the timeDivisions entry × 250, divided by 500 while scanning or by
        // sampleCount otherwise. For example, an entry of 0.002 with 1000 samples gives 0.0005, or
        // 0.001 while scanning. A sampleCount of 0 when not scanning divides by float zero and
        // gives infinity or NaN rather than throwing.
        return ScaleTables.timeDivisions[isPaused || isFrozen ?
            savedTimebase : timebaseIndex] * 25 * 10 / (float) (isScanning ?
                500 : sampleCount);
    }

    public final void resetChannelOrder()
    {
        // Restores the identity order, where position i holds channel i.
        for(int idx = 0; idx < channelOrder.length; idx ++)
        {
            channelOrder[idx] =  idx;
        }
    }

    /**
     * Copies the channel samples and runs sigmath for every math channel
     */
    public final void processSamples(int channelCount, boolean isSimpleAdc, int sourceMode)
    {
        // Without math channels, or in source modes other than 0 and 2, nothing is computed. An
        // existing thread is paused and the math traces are deselected.
        if (channelNames.length <= 0 || (sourceMode != 0 &&
                sourceMode != 2))
        {
            if (processingThread != null)
            {
                processingThread.paused = true;
                
                for (int idx = firstChannelIndex; idx < channels.length; idx ++)
                {
                    channels[idx].setSelected(false);
                }
            }

            return;
        }

        //create buffers
        mathScales = new double[channelNames.length];
        //duplicate settings
        isInterleaved = channels[0].dualChannel;
        traceOffset = channels[0].getOffset();
        traceOffsetBase = channels[0].getOffsetBase();
        // Reset before the lock, so the flag stays false when channelCount is 0.
        isPacked = false;

        synchronized (bufferLock)
        {
            this.channelCount = channelCount;
            if (this.channelCount > 0)
            {
                frameMode = channels[0].timebaseMode;
                // Packed frames (mode 6 without a simple ADC) use only the tail of each buffer.
                isPacked = frameMode == 6 && !isSimpleAdc;

                levels = new short[this.channelCount];
                voltsPerUnit = new double[this.channelCount];

                if (isPacked)
                {
                    // For example, a sample total of 1200 with a timebase of 1000 gives 1000
                    // samples taken from offset 200.
                    readySampleCount = channels[0].getTimebase();
                    frameOffset = channels[0].getSampleTotal() - readySampleCount;
                }
                else
                {
                    readySampleCount = channels[0].getSampleTotal();
                    frameOffset = 0;
                }

                // The rate is computed with the count that the math will actually see.
                readyScale = computeSampleRate(readySampleCount);

                //if the buffer is too small
                if (readySamples == null || readySamples.length <
                        this.channelCount || readySamples[0].length < readySampleCount)
                {
                    int[] dimension = new int[] { this.channelCount, readySampleCount };                    
                    
                    readySamples = (short[][])Array.newInstance(short.class, dimension);
                }

                int jdx = 0;
                // Indices below channelCount are physical channels whose samples are copied; the
                // rest are math channels that only supply their scale, up to the number of names.
                for (int idx = 0; idx < channels.length && jdx < channelNames.length; idx ++)
                {
                    if (idx < this.channelCount)
                    {
                        // The time offset is narrowed to short for the native call.
                        levels[idx] = (short)channels[idx].getTimeOffset();
                        voltsPerUnit[idx] = channels[idx].getValue(isPaused);
                        if (isPacked)
                        {
                            System.arraycopy(channels[idx].getBackBuffer(),
                                    channels[idx].getSampleTotal() - readySampleCount, readySamples[idx], 0, readySampleCount);
                        }
                        else
                        {
                            System.arraycopy(channels[idx].getBackBuffer(), 0, readySamples[idx], 0, readySampleCount);
                        }
                    }
                    else
                    {
                        // Each math slot is marked renderType 3 and takes its scale at position
                        // jdx.
                        channels[idx].renderType = 3;
                        mathScales[jdx] = channels[idx].getValue(false);
                        jdx ++;
                    }                    
                }

                // Mode 6 computes at once on this thread while the lock is still held; swapBuffers
                // takes the same lock again, which Java monitors allow. Other modes leave the work
                // to the polling thread.
                if (frameMode == 6)
                {
                    isDataPending = false;
                    computeSignals(isSimpleAdc);
                }
                else
                {
                    isDataPending = true;
                }
            }
        }

        // The thread is created once; later calls only resume it.
        if (processingThread == null)
        {
            processingThread = new PollingThread(this);
            isRunning = true;
            processingThread.start();
        }
        else
        {
            processingThread.paused = false;
        }
    }

    /**
     * @param state
     */
    public final void setAcquiring(boolean state)
    {
        isAcquiring = state;
        // Enabling or disabling acquisition is forwarded to the device's channels.
        device.setChannelsEnabled(state);
    }

    public final double getBaseRate()
    {
        // Returns the raw table entry for the current timebase, whether or not the scope is
        // paused.
        return ScaleTables.timeDivisions[timebaseIndex];
    }

    public final WaveformTrace getSelectedChannel()
    {
        // Returns null for -1 or an index past the array; any other negative index would throw.
        if (selectedChannel != -1 && selectedChannel < channels.length)
        {
            return channels[selectedChannel];
        }
        return null;
    }

    public final int getChannelScaleCode(int idx)
    {
        float scale = channels[idx].getProbeScale();
        // Exact float comparison: 1F gives 1, 0.1F gives 2 and any other scale gives 0.
        return scale == 1F ? 1 : (scale == 0.1F ? 2 : 0);
    }

    /**
     * Method checks battery state from probe
     * 
     * @return
     * @throws Exception
     */
    public final boolean checkBatteryLevel() throws Exception
    {
        boolean batteryIsOK = true;

        // A false result from readBattery means the probe did not answer, which throws.
        if (!device.readBattery(battery))
        {//probe is unable to answer
            throw new Exception("Check remote battery level is failed, device is not responding.");
        }
        else
        {//probe is able to answer
            if (battery.charging)
            {
                // While charging, the level counts as OK when the battery is charged or its
                // voltage reading is below 400.
                batteryIsOK = battery.charged || battery.voltage < 400;
            }
            else
            {
                // On battery power, 20 percent or more counts as OK.
                batteryIsOK = battery.getPercent() >= 20;
            }
        }

        return batteryIsOK;
    }

    public final void refreshChannelList()
    {        
        boolean hasActiveChannel = false;
        boolean state = false;
        int count = 0;
        List<String> labels = new ArrayList<>();

        // Channels other than renderType 3 are counted as physical, and that count becomes
        // channelCount. The physical channels must therefore come first for the math results to
        // line up with the math traces.
        for (int idx = 0; idx < channels.length; idx++)
        {
            if (channels[idx].renderType != 3)
            {
                count++;
                continue;
            }
            else
            {
                // A math channel is active only with a non-empty label and its mathActive flag
                // set.
                state = channels[idx].label != null && !channels[idx].label.isEmpty() && channels[idx].mathActive;//not empty title
            }
            hasActiveChannel = hasActiveChannel || state;

            // An inactive selected channel drops the selection.
            if (!state && selectedChannel == idx)
            {
                selectedChannel = -1;
            }
            channels[idx].setSelected(state);
            // Inactive slots keep an empty name so later names keep their positions.
            labels.add(state ? channels[idx].label : "");
        }
        
        if (!hasActiveChannel)
        {
            channelNames = new String[]{};
        }
        else
        {
            channelNames = labels.toArray(new String[labels.size()]);
        }

        // Passing true as isSimpleAdc means this path never uses packed frames.
        processSamples(count, true, device.getMode());
    }

    /**
     * @throws Exception
     */
    public final boolean isOldFirmware(int propertyValue) throws Exception
    {
        boolean isOldFirmware = true;

        // A version of -1 means no answer and throws; otherwise the serial number is read too, and
        // versions below 4 count as old.
        int version = device.readFirmwareVersion();

        if (version == -1)
        {//probe is unable to answer
            throw new Exception("Check firmware version is failed, device is not responding.");
        }
        else
        {
            device.readSerialNumber();
            isOldFirmware = version < 0x04;
        }

        return isOldFirmware;
    }

    public final void updateChannel(boolean force)
    {
        // Runs only when the trigger configuration changed or a refresh is forced.
        if (model.isDirty() || force)
        {
            int oldChannel = activeChannel;
            device.writeTriggerFlags(model.flags);
            device.onRefresh();

            // Marked clean after the flags are sent, so the next call without force does nothing
            // until the model changes again.
            model.markClean();

            // Normal and single modes freeze the display and always show both trigger cursors.
            // Other modes show them only for timebase indices below 16.
            if (model.isNormal() || model.isSingle())
            {
                setFrozen(true);
                timeTrigger.setSelected(true);
                voltTrigger.setSelected(true);
            }
            else
            {
                timeTrigger.setSelected(timebaseIndex < 16);
                voltTrigger.setSelected(timebaseIndex < 16);
                lastSelected = -1;
            }

            //extract channel
            if (model.getChannel().equals("CH1"))
            {
                activeChannel = 0;
            }
            else if (model.getChannel().equals("CH2"))
            {
                activeChannel = 1;
            }
            else if (model.getChannel().equals("CH3"))
            {
                activeChannel = 2;
            }

            // Rescales the trigger level so it keeps the same voltage on the new channel. For
            // example, a scaled offset of 2 moving from a 1 V/div entry to a 0.5 V/div entry
            // becomes 4.
            if (oldChannel != activeChannel)
            {
                double offset = voltTrigger.getScaledOffset() * 
                        ScaleTables.voltsPerDivision[channels[oldChannel].getIndex(
                            false)] / ScaleTables.voltsPerDivision[channels[
                                activeChannel].getIndex(false)];

                voltTrigger.sign = channels[activeChannel].sign;
                voltTrigger.setLevelValue(offset);
                // The trigger takes the new channel's sign and position.
                voltTrigger.setLevel(channels[activeChannel].getPosition(), true);
            }
        }
    }

    public final double getRangeScale()
    {
        // Returns the sampleRates table entry at the current timebase index.
        return ScaleTables.sampleRates[timebaseIndex];
    }

    public final void setMode(int flag)//3=XY mode
    {        
        // Every mode starts from a clean state: no annotations, every trace deselected, one
        // buffer, cleared data and no selected channel.
        annotations.clear();
        
        for(int idx = 0; idx < channels.length; idx++)
        {
            channels[idx].setSelected(false);
            channels[idx].setBufferCount(1);
            channels[idx].resetBuffers();
        }
        
        selectedChannel = -1;
        
        // Unknown flags fall into the default label and are handled like mode 2.
        switch (flag)
        {
        //regular mode
            default:
            case 2:
            for(int idx = 0; idx < channels.length; idx++)
            {
                channels[idx].setData(ScaleTables.timeDivisions,
                        ScaleTables.voltsPerDivision);
                channels[idx].onChanged(true);
                
                if (idx < 2)
                {
                    channels[idx].renderType = 0;
                }
                else
                {
                    channels[idx].renderType = 3;
                }
            }
            break;
            
        //standard mode
            case 1:
            // In mode 1, channel 1 uses the sampleRates and voltsSteps tables instead of the time
            // and volt tables. Every trace keeps four buffers and the probe scale is reset to 1.
            for(int idx = 0; idx < channels.length; idx++)
            {
                channels[idx].setData(idx==1?ScaleTables.sampleRates:
                    ScaleTables.timeDivisions,
                        idx==1?ScaleTables.voltsSteps:
                            ScaleTables.voltsPerDivision);
                 
                channels[idx].setBufferCount(4);
                
                switch(idx)
                {
                case 0:
                    channels[idx].renderType = 0;
                    break;
                case 1:
                    channels[idx].renderType = 1;
                    break;
                default:
                    channels[idx].renderType = 3;
                    break;
                }
                
                channels[idx].onChanged(idx < 2);
                channels[idx].setProbeScale(1F);
            }
            break;
            
        //XY mode
            case 3:
            // Mode 3 keeps the first three channels as renderType 0 instead of two.
            for (int idx = 0; idx < channels.length; idx++)
            {
                channels[idx].setData(ScaleTables.timeDivisions, ScaleTables.voltsPerDivision);
                channels[idx].onChanged(idx < 3);
                channels[idx].setProbeScale(1F);
                
                if (idx < 3)
                {
                    channels[idx].renderType = 0;
                }
                else
                {
                    channels[idx].renderType = 3;
                }
            }
            break;
            
       //FFT mode
            case 4:
            // Mode 4 moves every offset to the display height and sets every position to 0 without
            // notification.
            for(int idx = 0; idx < channels.length; idx++)
            {
                channels[idx].setData(ScaleTables.timeDivisions, ScaleTables.voltsPerDivision);
                channels[idx].setOffset((double) displayHeight);
                channels[idx].setPositionSilently(0D);
                channels[idx].onChanged(idx < 2);
                
                if (idx < 2)
                {
                    channels[idx].renderType = 0;
                }
                else
                {
                    channels[idx].renderType = 3;
                }
            }
            break;            
        }
    }

    /**
     * Does nothing when the traces' frozen flag and isFrozen already match the request. Otherwise
     * it records the current timebase for computeSampleRate.
     */
    public synchronized final void setFrozen(boolean frozen)
    {
        if (!(WaveformTrace.frozen == frozen && (frozen == isFrozen)))
        {
            isFrozen = frozen;
            savedTimebase = timebaseIndex;
            
            for (int idx = 0; idx < channels.length; idx++)
            {
                channels[idx].setFrozen(frozen);
            }            
        }
    }

    public final int selectChannel(int idx)
    {
        // idx is a position in channelOrder, not a channel number. For example, with order 0..6
        // and idx 3, channel 3 is returned and the order becomes 3,0,1,2,4,5,6.
        int channel = channelOrder[idx];
        
        // When the same channel is chosen again and is still active, both the highlight and the
        // order stay as they are.
        if (channel != selectedChannel || !channels[channel].isActive())
        {
            if (selectedChannel != -1)
            {
                channels[selectedChannel].setHighlighted(false);
            }
            channels[channel].setHighlighted(true);

            // move the chosen channel to the front of the order
            int c = channelOrder[idx];
            for ( ; idx > 0; idx --)
            {
                channelOrder[idx] = channelOrder[idx - 1];
            }
            channelOrder[0] = c;
        }
        return channel;
    }

    /**
     * @param currentChannel
     */
    public final void onChannelChanged(int currentChannel)
    {
        // Only a change to the trigger's source channel moves the trigger level. The level is
        // converted to pixels and sent with the current timebase.
        if (currentChannel == activeChannel)
        {
            voltTrigger.setLevel(channels[activeChannel].getPosition(), false);
            device.setTriggerLevel(measure.voltsToPixels(voltTrigger.getScaledOffset()),
                    timebaseIndex);

            // The changed flag is cleared under the trigger's own monitor.
            synchronized (voltTrigger)
            {
                voltTrigger.changed = false;
            }
        }

        // Every change sends the channel's position in pixels together with its hardware channel
        // index and scale index.
        device.sendCalibratedValue(measure.voltsToPixels(
            channels[currentChannel].getPosition()), channels[currentChannel].channelIndex,
                channels[currentChannel].getIndex(false));
    }
}
