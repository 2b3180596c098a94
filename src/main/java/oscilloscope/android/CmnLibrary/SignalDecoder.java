/*
 * Base for protocol decoders that turn waveform traces into annotated events. begin copies the
 * given trace list into channelData and calls decode. decode resets the pin state, clears earlier
 * marks and, under the object's monitor, runs the subclass's decodeData. The subclass reports each
 * event through onEvent, which picks a pen by the event's status and a row from annotationRows.
 * buildIdMap builds the option-id lookup from the option rows.
 */
package oscilloscope.android.CmnLibrary;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public abstract class SignalDecoder
{
    /**
     * The value -1 means the rate is unknown, and decode then refuses to run.
     */
    protected double sampleRate;

    public OscState state;
    /**
     * Must be set through setSource before onEvent runs, because onEvent always dereferences it.
     */
    private Pen source;

    protected String category;
    protected String description;

    protected String name;
    protected String shortName;
    protected String label;

    protected WaveformTrace[] channelData;

    protected String[] optionNames;
    protected String[] optionValues;

    public List<DecoderConfig> annotationRows;

    protected int clockPin;
    protected int dataPin;
    protected int startPin;
    protected int stopPin;
    private short lastValue;
    protected int lastPin;
    protected int pinIndex;

    protected boolean isInitialized;
    protected LinkedList<Segment> pendingEvents = new LinkedList<>();
    private LinkedList<DecodeEvent> pendingMarks = new LinkedList<>();

    private int startSample;
    private int endSample;

    public List<HashMap<String, String>> rows = null;

    public List<HashMap<String, String>> secondRows = null;

    public List<HashMap<String, String[]>> tableRows = null;

    /**
     * Set by decode to the first trace's visible sample count.
     */
    public int progress = 1;

    /**
     * * Linear mapping of option ID to index of value */
    public HashMap<String, String> idToIndex;

    protected void reset()
    {
        // -1 marks every pin and the last value as unset before each decode.
        clockPin = dataPin = startPin = stopPin = -1;

        lastPin = pinIndex = -1;
        lastValue = -1;
        isInitialized = true;

        // Only the subclass's segment list is cleared here; decode clears the reported marks.
        pendingEvents.clear();
    }

    public boolean isDone = false;

    /**
     * @throws Exception
     */
    protected abstract void decodeData() throws Exception;

    public final LinkedList<DecodeEvent> getEvents()
    {
        // Returns the live list that onEvent appends to.
        return pendingMarks;
    }

    /**
     * Returns the position of the first row whose values contain the given index. For example,
     * with rows {1,2} and {3}, status 3 gives 1, and an unmatched status gives the row count, 2.
     */
    private int findChannelIndex(int channelIndex)
    {
        int idx = 0;
        if (annotationRows != null)
        {
            for (DecoderConfig decoder : annotationRows)
            {
                for (int i : decoder.values)
                {
                    if (channelIndex == i)
                    {
                        return idx;
                    }
                }
                idx++;
            }
        }

        return idx;
    }

    public final void decode()
        throws Exception
    {
        // The check comes before reset, so a missing rate leaves the earlier state untouched.
        if (sampleRate == -1)
        {
            throw new Exception("Cannot decode without samplerate.");
        }

        reset();
        synchronized (this)
        {
            if (channelData == null || channelData.length == 0)
            {
                throw new Exception("Not data to decode.");
            }

            pendingMarks.clear();

            // progress starts at the first trace's visible sample count; decodeData runs under the
            // same lock that begin uses to fill channelData.
            progress = channelData[0].visibleSamples;
            decodeData();

            isDone = true;
        }
    }

    public final void onEvent(int start, int end, int packageIndex, Object markData)
    {
        // Events whose data is not a Response are dropped.
        if (!(markData instanceof Response))
        {
            return;
        }

        Response response = (Response)markData;
        int channelIndex = findChannelIndex(response.status);
        Pen pen = source.base();
        // Statuses 1 to 10 choose the matching pen of the source; any other status keeps its base
        // pen.
        switch (response.status)
        {
            case 1:
                pen = source.first();
                break;
            case 2:
                pen = source.second();
                break;
            case 3:
                pen = source.third();
                break;
            case 4:
                pen = source.fourth();
                break;
            case 5:
                pen = source.fifth();
                break;
            case 6:
                pen = source.sixth();
                break;
            case 7:
                pen = source.seventh();
                break;
            case 8:
                pen = source.eighth();
                break;
            case 9:
                pen = source.ninth();
                break;
            case 10:
                pen = source.tenth();
                break;
            default:
                break;
        }
        pendingMarks.addLast(new DecodeEvent(start, end, packageIndex, markData, channelIndex, pen));
    }

    public final String getLabel()
    {
        return label;
    }

    public final void begin(int startPos, int length, List<WaveformTrace> model) throws Exception
    {
        this.startSample = 0;
        this.endSample = 0;
        
        synchronized (this)
        {
            // The array is reused when its size matches; toArray then fills it in place.
            if (channelData == null || channelData.length != (model.size()))
            {
                channelData = new WaveformTrace[(model.size())];
            }
            model.toArray(channelData);
        }
        
        decode();
    }

    public final void setSource(Pen source)
    {
        this.source = source;
    }

    public final void setSampleRate(double sampleRate)
    {
        this.sampleRate = sampleRate;
    }

    public final WaveformTrace [] getChannels()
    {
        return channelData;
    }

    protected final void buildIdMap()
    {
        // Map option ID to array index
        idToIndex = new HashMap<>();
        if (rows != null)
        {
            int i = 0;
            String id;
            for (HashMap<String, String> row : rows)
            {
                id = row.get("id");
                // Each option id in rows maps to its position as a string: "0", "1" and so on.
                idToIndex.put(id, String.valueOf(i));
                i++;
            }
        }
        if (secondRows != null)
        {
            for (HashMap<String, String> row : secondRows)
            {
                // Ids in secondRows map to "-1"; a later put replaces an earlier one for the same
                // id.
                idToIndex.put(row.get("id"), "-1");
            }
        }
        if (tableRows != null)
        {
            for (HashMap<String, String[]> row : tableRows)
            {
                // Table rows map to their first default value, or to their first listed value when
                // there is no default.
                String value = row.containsKey("default") ?
                row.get("default")[0] : row.get("values")[0];
                idToIndex.put(row.get("id")[0], value);
            }
        }
    }

    public final float getFontSize()
    {
        // Requires state to be assigned.
        return state.fontSizePx;
    }
}
