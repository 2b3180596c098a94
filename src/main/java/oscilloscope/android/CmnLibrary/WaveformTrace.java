/*
 * Turns captured sample arrays into a drawable waveform path and keeps a ring of ten TraceBuffer
 * slots, of which slots 1 to bufferCount-1 are redrawn as older frames. load and loadStream copy
 * samples into frontBuffer (or, in roll modes, append up to 500 of them to backBuffer), and
 * swapBuffers publishes them and sets ready. The next onChanged(false), issued by currentPath and
 * fetchPath, then rotates the ring outside roll modes and rebuilds points and path from
 * backBuffer. Changes of scale, zoom, polarity or freeze state only call onChanged(true), which
 * sets busy so that the next draw also rebuilds the older slots. Two LinePath arrows act as
 * cursors in states 1 and 2.
 */
package oscilloscope.android.CmnLibrary;

import java.util.Iterator;
import java.util.LinkedList;

public final class WaveformTrace extends WaveTrace {
    /**
     * Holds the samples that points and path are built from; in roll modes loadStream appends to
     * it directly.
     */
    private volatile short[] backBuffer;
    /**
     * Slot 0 holds the frame just built, slots 1 to bufferCount-1 are drawn as older frames, and
     * the last slot is recycled as slot 0 for each new frame or sweep.
     */
    private LinkedList<TraceBuffer> bufferQueue;
    private float offsetY;
    public short[] snapshot;
    /**
     * Filled by load and by loadStream outside roll modes, then exchanged with backBuffer by
     * swapBuffers.
     */
    private volatile short[] frontBuffer = new short[500];
    private volatile int sampleTotal = 0;
    /**
     * The spare array handed back by the ring slot that onChanged recycles; swapBuffers makes it
     * the next frontBuffer, so that slot's old array is reused.
     */
    private volatile short[] readyBuffer;
    private double centerX = 0.0d;
    private double bottomY = 0.0d;
    private int timebase = 1;
    public String label = "";
    public boolean mathActive = true;
    private LinePath upperCursor = new LinePath(this, 1);
    private LinePath lowerCursor = new LinePath(this, 0);
    public TracePath path = null;
    private float probeScale = 1.0f;
    /**
     * Number of slots drawn, from 1 to 10; 1 means no older frames.
     */
    private int bufferCount = 1;
    /**
     * When true, buildTrace offsets samples by the marker position minus timeOffset; modes 4 and
     * 7, resetBuffers and any build while frozen set it.
     */
    private boolean shifted = false;
    /**
     * Set by modes 6 and 7: samples accumulate in backBuffer up to 500 and the buffers are never
     * swapped.
     */
    private boolean rollMode = false;
    public int visibleSamples = 0;
    public int channelIndex = 0;
    public boolean dualChannel = false;
    private double timeOffset = 0.0d;
    public int timebaseMode = 0;
    /**
     * Static, so after setFrozen on one trace, each trace's next build sets its own shifted.
     */
    public static volatile boolean frozen = false;
    /**
     * Samples collected for the frame in progress; swapBuffers copies this count into sampleTotal.
     */
    private int sampleCount = 0;

    public WaveformTrace() {
        this.backBuffer = new short[500];
        this.snapshot = null;
        this.bufferQueue = new LinkedList<>();
    }

    /**
     * A selected trace gets its pending rebuild first and draws an empty path when inactive; an
     * unselected trace always draws an empty path.
     */
    private TracePath fetchPath() {
        if (isSelected()) {
            onChanged(false);
            if (!isActive()) {
                this.path.rewind();
            }
            return this.path;
        }
        this.path.rewind();
        return this.path;
    }

    public WaveformTrace(TracePath gfx, Pen pen, Probe[] probes, double[] sample_array, double[] timing_array) {
        super(pen, probes, gfx);
        this.paint.setStrokeWidth(1.0f);
        this.sampleTotal = this.points.length;
        this.visibleSamples = this.sampleTotal;
        this.path = gfx;
        this.backBuffer = new short[500];
        this.snapshot = null;
        this.values = sample_array;
        this.times = timing_array;
        this.bufferQueue = new LinkedList<>();
        // All ten slots are created up front, each with its own path from gfx, so bufferCount can
        // later go up to 10 without allocating.
        synchronized (this.bufferQueue) {
            for (int i = 0; i < 10; i++) {
                this.bufferQueue.add(new TraceBuffer(this, gfx.createPath()));
            }
        }
    }

    @Override
    public final void setRange(double from, double to) {
        super.setRange(from, to);
        // The vertical zoom is scaleTo over 200, e.g. 2.4 for a height of 480.
        setZoom((float) this.scaleTo / 200.0f);
        configureTimebase();
        this.centerX = this.scaleFrom / 2.0d;
        // For 800 by 480, centerX is 400 and bottomY 410: the lower cursor runs from y 0 to an
        // arrow tip at 70 and the upper one from 480 to a tip at 410, with arrow arms 10 to each
        // side and 35 back from the tip.
        this.bottomY = this.scaleTo - 70.0d;
        this.upperCursor.basePoints = new float[]{(float) this.centerX, (float) (this.bottomY + 70.0d), (float) this.centerX, (float) this.bottomY, (float) (this.centerX - 10.0d), (float) (this.bottomY + 35.0d), (float) this.centerX, (float) this.bottomY, (float) this.centerX, (float) this.bottomY, (float) (this.centerX + 10.0d), (float) (this.bottomY + 35.0d)};
        this.lowerCursor.basePoints = new float[]{(float) this.centerX, 0.0f, (float) this.centerX, 70.0f, (float) (this.centerX - 10.0d), 35.0f, (float) this.centerX, 70.0f, (float) this.centerX, 70.0f, (float) (this.centerX + 10.0d), 35.0f};
        this.upperCursor.setPoints(this.upperCursor.basePoints);
        this.lowerCursor.setPoints(this.lowerCursor.basePoints);
        // Only marks busy; the points are rebuilt on the next draw.
        onChanged(true);
    }

    /**
     * target's back buffer is replaced by a new array of sampleTotal shorts when backing_buffer is
     * null or too short. The sampleTotal samples of the source back buffer are copied into it.
     */
    public final WaveformTrace copyTo(WaveformTrace target, short[] backing_buffer) {
        // paint, probes, values and times are shared by reference, not copied.
        super.copyTo(target);
        synchronized (this) {
            target.paint = this.paint;
            target.probes = this.probes;
            target.renderType = this.renderType;
            target.timeOffset = this.timeOffset;
            target.endIndex = this.endIndex;
            target.startIndex = this.startIndex;
            target.sampleTotal = this.sampleTotal;
            target.visibleSamples = this.visibleSamples;
            target.values = this.values;
            target.times = this.times;
            target.dualChannel = this.dualChannel;
            target.probeScale = this.probeScale;
            if (backing_buffer == null || backing_buffer.length < this.sampleTotal) {
                backing_buffer = new short[this.sampleTotal];
            }
            if (this.backBuffer != null && this.backBuffer.length >= this.sampleTotal) {
                System.arraycopy(this.backBuffer, 0, backing_buffer, 0, this.sampleTotal);
            }
            target.backBuffer = backing_buffer;
            return target;
        }
    }

    public final void zoomAt(int index1, int index2) {
        // The new horizontal step scales the total scale by times[index2]/times[index1], so 2 with
        // times 1 and 2 becomes 4.
        double point2xNew = getTotalScale() / this.times[index1] * this.times[index2];
        // Keeps the screen centre fixed: the offset's distance from centerX grows by point2xNew
        // over the old step, so 100 px at step 2 becomes 200 px at step 4.
        double middle = (getOffset() - this.scaleFrom / 2.0d) / (this.sampleTotal * (this.scale + this.offsetBase)) * (this.sampleTotal * point2xNew) + this.scaleFrom / 2.0d;
        synchronized (this) {
            this.offsetBase = point2xNew - this.scale;
            for (int index = 1; index < this.bufferCount && index < this.bufferQueue.size(); index++) {
                TraceBuffer buffer = this.bufferQueue.get(index);
                // Each older slot gets the same ratio applied to its full step, which is then
                // stored again as an offset over its unchanged lastScale.
                buffer.offset = ((buffer.lastScale + buffer.offset) / this.times[index1]) * this.times[index2];
                buffer.offset -= buffer.lastScale;
            }
        }
        setOffset((double) (float) middle);
        onChanged(true);
    }

    private void swapBuffers() {
        short[] temp;
        synchronized (this) {
            // In roll modes sampleTotal grows with each appended block, since no swap happens.
            this.sampleTotal = this.sampleCount;
            this.visibleSamples = this.sampleTotal / (this.dualChannel ? 2 : 1);
            if (!this.rollMode) {
                // If the front buffer is not the spare, it is published and the spare becomes the
                // next front buffer; if it is the spare, front and back simply exchange.
                if (this.frontBuffer != this.readyBuffer) {
                    this.backBuffer = this.frontBuffer;
                    temp = this.readyBuffer;
                } else {
                    temp = this.backBuffer;
                    this.backBuffer = this.frontBuffer;
                }
                this.frontBuffer = temp;
            }
            // ready makes the next onChanged(false) recycle a ring slot and rebuild.
            this.ready = true;
        }
    }

    public final void load(short[] sample_array, int sample_size, int tb_mode, boolean ready, int visible) {
        this.selected = true;
        this.channelIndex = 0;
        this.endIndex = this.startIndex;
        this.dualChannel = ready;
        setOffset(0.0d);
        if (this.timebaseMode != tb_mode || sample_size != this.timebase) {
            this.timebaseMode = tb_mode;
            this.timebase = sample_size;
            // Sets the step directly without configureTimebase, as scaleFrom over half the sample
            // count: 500 samples over 800 px give 3.2.
            this.scale = (float) this.scaleFrom / (this.timebase / 2.0f);
        }
        if (this.frontBuffer == null || sample_size > this.frontBuffer.length) {
            this.frontBuffer = new short[sample_size];
        }
        this.sampleCount = sample_size;
        // Copies sample_size samples, so sample_array must hold at least that many.
        System.arraycopy(sample_array, 0, this.frontBuffer, 0, sample_size);
        swapBuffers();
        this.zoomOffset = 0.0d;
        this.offsetBase = 0.0d;
    }

    public final void enableRoll(int mode) {
        // Switches only when not already in mode 7, clearing frozen and recomputing the step.
        if (this.timebaseMode != 7) {
            this.timebaseMode = 7;
            frozen = false;
            configureTimebase();
        }
    }

    private void configureTimebase() {
        float newScale;
        this.shifted = false;
        this.rollMode = false;
        // The step per sample is scaleFrom over the sample count, with the count halved when
        // dualChannel, e.g. 800 px and 1000 dual-channel samples give 1.6. Roll modes 6 and 7
        // always use 250 steps, and modes 4, 5 and 8 also restart collection.
        switch (this.timebaseMode) {
            case 4:
                this.shifted = true;
                this.sampleCount = 0;
                newScale = (float) this.scaleFrom / ((float) this.timebase / (this.dualChannel ? 2 : 1));
                break;
            case 5:
            case 8:
                this.sampleCount = 0;
                newScale = (float) this.scaleFrom / ((float) this.timebase / (this.dualChannel ? 2 : 1));
                break;
            case 6:
                newScale = (float) this.scaleFrom / 250.0f;
                this.rollMode = true;
                break;
            case 7:
                newScale = (float) this.scaleFrom / 250.0f;
                this.shifted = true;
                this.rollMode = true;
                break;
            default:
                newScale = (float) this.scaleFrom / ((float) this.timebase / (this.dualChannel ? 2 : 1));
                break;
        }
        // offsetBase is rescaled in proportion to the step: offsetBase 1 at step 2 becomes 0.5 at
        // step 1.
        this.offsetBase = (this.offsetBase * newScale) / this.scale;
        this.scale = newScale;
        updateBufferScales();
    }

    private void updateBufferScales() {
        synchronized (this.bufferQueue) {
            int index = 1;
            while (true) {
                if (index < this.bufferCount && index < this.bufferQueue.size()) {
                    TraceBuffer buffer = this.bufferQueue.get(index);
                    buffer.rescale();
                    index++;
                } else {
                    return;
                }
            }
        }
    }

    public final void loadWithOffset(short[] sample_array, int sample_size, int tb_mode, boolean is_rolling, boolean is_boosted, int channel_index) {
        loadStream(sample_array, sample_size, tb_mode, is_rolling, is_boosted, channel_index, 0.0d, 0.0d);
    }

    public final void loadStream(short[] sample_array, int sample_size, int tb_mode, boolean is_rolling, boolean is_boosted, int channel_index, double timebase_offset, double sample_offset) {
        setSelected(true);
        this.channelIndex = channel_index;
        // The marker position in sample units at load time, measured from the bottom for any sign
        // but -1 and from the top for -1; buildTrace subtracts it when shifted.
        this.timeOffset = (this.sign == -1 ? this.position : this.scaleTo - this.position) / this.zoom;
        this.endIndex = this.startIndex;
        this.dualChannel = is_boosted;
        setOffset(timebase_offset);
        if (this.timebaseMode != tb_mode || sample_size != this.timebase) {
            this.timebaseMode = tb_mode;
            this.timebase = sample_size;
            frozen = false;
            configureTimebase();
        }
        // A full 500-sample sweep or a rolling load restarts collection at 0.
        this.sampleCount = this.sampleCount >= 500 || is_rolling ? 0 : this.sampleCount;
        if (this.rollMode) {
            if (this.bufferCount > 1) {
                // A new sweep with history on: slot 0 keeps the finished sweep's samples, points
                // and path, then the last slot is recycled as the new slot 0, whose arrays take
                // the new sweep, and the finished sweep moves to slot 1.
                if (this.sampleCount == 0) {
                    TraceBuffer buffer = this.bufferQueue.getFirst();
                    buffer.samples = this.backBuffer;
                    buffer.points = this.points;
                    buffer.sampleCount = 500;
                    buffer.lastScale = this.scale;
                    buffer.offset = 0.0d;
                    buffer.interleaved = is_boosted;
                    buffer.path = this.path;
                    buffer.ready = true;
                    synchronized (this.bufferQueue) {
                        TraceBuffer reserved = this.bufferQueue.removeLast();
                        this.backBuffer = reserved.samples == null ? new short[500] : reserved.samples;
                        this.points = reserved.points == null ? new float[4] : reserved.points;
                        reserved.path.rewind();
                        this.path = reserved.path;
                        this.bufferQueue.addFirst(reserved);
                    }
                    // busy makes the next draw rebuild the older slots, including the sweep just
                    // retired.
                    this.busy = true;
                }
                if (is_rolling) {
                    // No slot counts as ready afterwards, so isBufferReady reports none.
                    clearBufferFlags();
                }
            }
            if (this.backBuffer == null || 500 > this.backBuffer.length) {
                this.backBuffer = new short[500];
            }
            // Appends only what fits in 500: with 450 collected and 100 offered, 50 are copied.
            if (this.sampleCount + sample_size > 500) {
                sample_size = 500 - this.sampleCount;
            }
            System.arraycopy(sample_array, 0, this.backBuffer, this.sampleCount, sample_size);
            this.sampleCount += sample_size;
        } else {
            if (this.frontBuffer == null || sample_size > this.frontBuffer.length) {
                this.frontBuffer = new short[sample_size];
            }
            this.sampleCount = sample_size;
            System.arraycopy(sample_array, 0, this.frontBuffer, 0, sample_size);
        }
        swapBuffers();
        // offsetBase is set after swapBuffers and overrides the value configureTimebase scaled it
        // to.
        this.offsetBase = sample_offset;
        this.zoomOffset = 0.0d;
    }

    private void clearBufferFlags() {
        synchronized (this.bufferQueue) {
            Iterator<TraceBuffer> it = this.bufferQueue.iterator();
            while (it.hasNext()) {
                TraceBuffer buffer = it.next();
                buffer.ready = false;
            }
        }
    }

    @Override
    protected final void onChanged(boolean status) {
        // status true only defers: it sets busy, and the rebuild happens on the next
        // onChanged(false), which currentPath and fetchPath issue.
        if (isSelected() && (status || this.ready || this.busy)) {
            if (status) {
                this.busy = true;
                return;
            }
            synchronized (this) {
                TraceBuffer buffer = null;
                // A new frame recycles the oldest slot as slot 0: its old samples become the spare
                // for swapBuffers, and it takes over backBuffer, path and points along with the
                // current scale and offset.
                if (this.ready && !this.rollMode) {
                    synchronized (this.bufferQueue) {
                        buffer = this.bufferQueue.removeLast();
                        this.bufferQueue.addFirst(buffer);
                    }
                    this.readyBuffer = buffer.samples;
                    buffer.samples = this.backBuffer;
                    this.path = buffer.path;
                    buffer.sampleCount = this.sampleTotal;
                    buffer.lastScale = this.scale;
                    buffer.offset = this.offsetBase;
                    buffer.interleaved = this.dualChannel;
                    buffer.ready = true;
                    this.points = buffer.points;
                }
                // renderType 2 reads samples as x,y pairs; any other type draws one point per
                // sample against time.
                this.points = this.renderType == 2 ? buildPoints(this.points, this.backBuffer, this.path, this.sampleTotal, this.scale, this.offsetBase) : buildTrace(this.points, this.backBuffer, this.path, this.sampleTotal, this.scale, this.offsetBase, this.dualChannel);
                // Length of the points just built; LinePath.getPoints overwrites it with the
                // cursor's length.
                this.cachedLength = (this.sampleTotal * 2) - 1;
                if (buffer != null) {
                    buffer.points = this.points;
                }
                this.ready = false;
            }
            // The older slots are redrawn from their own stored scale and offset, which
            // configureTimebase and zoomAt keep in step with the current ones.
            if (this.busy) {
                synchronized (this.bufferQueue) {
                    for (int index = 1; index < this.bufferCount && index < this.bufferQueue.size(); index++) {
                        TraceBuffer buffer2 = this.bufferQueue.get(index);
                        buffer2.points = this.renderType == 2 ? buildPoints(buffer2.points, buffer2.samples, buffer2.path, buffer2.sampleCount, buffer2.lastScale, buffer2.offset) : buildTrace(buffer2.points, buffer2.samples, buffer2.path, buffer2.sampleCount, buffer2.lastScale, buffer2.offset, buffer2.interleaved);
                    }
                }
            }
            this.busy = false;
        }
    }

    @Override
    public final boolean onTouch(float fx, float fy) {
        boolean retval;
        if (!isActive()) {
            return false;
        }
        // States 1 and 2 test the lower cursor's top band (fy up to 50) or the upper cursor's band
        // from bottomY down, within defaultGainX of centerX.
        if (this.state != 0) {
            switch (this.state) {
                case 1:
                    retval = centerX + ((double) ScaleTables.defaultGainX) > ((double) fx) && centerX - ((double) ScaleTables.defaultGainX) < ((double) fx) && fy <= 50.0f;
                    break;
                case 2:
                    retval = centerX + ((double) ScaleTables.defaultGainX) > ((double) fx) && centerX - ((double) ScaleTables.defaultGainX) < ((double) fx) && fy >= this.bottomY;
                    break;
                default:
                    retval = false;
                    break;
            }
        } else if (this.points != null) {
            // Finds the range of samples under fx plus or minus defaultGainX: with offset 0, step
            // 2, gain 10 and fx 50 it scans indices 20 to 30, starting at the y coordinate in
            // points[39]. Interleaved data has two points per column, hence the doubling.
            int index = (int) (((fx - this.offset) - ScaleTables.defaultGainX) / (this.scale + this.offsetBase));
            if (index <= 0) {
                index = 1;
            }
            if (this.dualChannel) {
                index *= 2;
            }
            int value = (index * 2) - 1;
            int lastIndex = (int) (((fx - this.offset) + ScaleTables.defaultGainX) / (this.scale + this.offsetBase));
            if (this.dualChannel) {
                lastIndex *= 2;
            }
            int nextIndex = value + 2;
            retval = false;
            // Hit when a point is close to fy or the segment to the next point crosses fy
            while (value < this.points.length && index <= lastIndex) {
                if ((this.points[value] <= fy - ScaleTables.defaultGainY || this.points[value] >= ScaleTables.defaultGainY + fy) && (nextIndex >= this.points.length || ((fy >= this.points[value] || fy <= this.points[nextIndex]) && (fy <= this.points[value] || fy >= this.points[nextIndex])))) {
                    index++;
                    value += 2;
                    nextIndex += 2;
                } else {
                    retval = true;
                    break;
                }
            }
        } else {
            retval = false;
        }
        if (retval) {
            super.onTouch(fx, fy);
        }
        return retval;
    }

    private LinePath activeCursor() {
        switch (this.state) {
            case 1:
                return this.lowerCursor;
            case 2:
                return this.upperCursor;
            default:
                return null;
        }
    }

    public final TracePath currentPath() {
        LinePath cursor;
        onChanged(false);
        // When the trace is active and not busy and a cursor state is set, the cursor arrow is
        // drawn into the waveform's path object in place of the trace.
        if (!isActive() || isBusy() || (cursor = activeCursor()) == null) {
            return fetchPath();
        }
        return cursor.buildPath();
    }

    public final void scrollTo(float dx, float dy) {
        super.setPosition(dx + dy);
        this.offsetY = dx;
        LinePath cursor = activeCursor();
        if (cursor != null) {
            float[] p = cursor.getPoints();
            // Moves the y of every vertex after the first by dx from the cursor's edge, 25 less
            // for the lower arrow and 25 more for the upper one, while the first vertex stays at
            // the edge so the shaft stretches. For the lower arrow with dx 200, the tip moves from
            // 70 to 245.
            double shift = (dx - cursor.basePoints[1]) + (cursor.index == 0 ? -25 : 25);
            int point = 3;
            while (true) {
                if (point >= p.length) {
                    return;
                }
                cursor.setPoint(point, cursor.basePoints[point] + shift);
                point += 2;
            }
        }
    }

    public final double getTimeOffset() {
        return this.timeOffset;
    }

    private float[] buildPoints(float[] target, short[] samples, TracePath canvas, int sampleTotal, float xScale, double xOffset) {
        // Each point takes two shorts and two floats, so target needs sampleTotal floats; a null
        // samples array gives a zeroed array of that size.
        if (samples == null || target == null || sampleTotal > target.length) {
            target = new float[sampleTotal];
            if (samples == null) {
                return target;
            }
        }
        int length = samples.length;
        double yScale = this.zoom + this.zoomOffset;
        float xStep = (float) (xScale + xOffset);
        int point = 0;
        int index = 0;
        canvas.rewind();
        while (point + 1 < target.length && index < length && index < sampleTotal) {
            int i = point + 1;
            // x is the first short times the step and y the second short times the vertical scale,
            // both measured from the origin.
            target[point] = samples[index] * xStep;
            target[i] = (float) (samples[index + 1] * yScale);
            if (point == 0) {
                canvas.moveTo(target[point], target[i]);
            } else {
                canvas.lineTo(target[point], target[i]);
            }
            point = i + 1;
            index += 2;
        }
        // While frozen, every build sets shifted, so later builds apply the marker offset.
        if (frozen) {
            this.shifted = true;
        }
        return target;
    }

    private float[] buildTrace(float[] target, short[] sample_array, TracePath canvas, int sample_size, float xScale, double xOffset, boolean is_interleaved) {
        int lastIndex;
        float[] points = target;
        if (sample_array == null || points == null || (sample_size << 1) > points.length) {
            points = new float[(sample_size << 1)];
            if (sample_array == null) {
                return points;
            }
        }
        int intScale = sample_size << 1;
        int count = sample_array.length;
        double yScale = this.zoom + this.zoomOffset;
        float xStep = (float) (xScale + xOffset);
        // center is the baseline: the bottom edge (scaleTo) for sign 1, and the top (0) for sign
        // -1, where positive samples grow downward.
        double center = this.scaleTo;
        double sampleOffset = 0.0d;
        // renderType 3 always offsets by the marker position. Other modes offset only when
        // shifted, and subtract timeOffset, so the trace stays where it was loaded.
        if (this.renderType == 3) {
            if (this.sign != -1) {
                // With sign 1 this puts sample value 0 at position, since y = scaleTo - ((scaleTo
                // - position)/yScale)*yScale = position; the sign -1 branch gives the same result.
                sampleOffset = (this.scaleTo - this.position) / yScale;
            } else {
                sampleOffset = this.position / yScale;
                center = 0.0d;
            }
        } else if (this.sign != -1) {
            if (this.shifted) {
                sampleOffset = ((this.scaleTo - this.position) / yScale) - this.timeOffset;
            }
        } else {
            if (this.shifted) {
                sampleOffset = (this.position / yScale) - this.timeOffset;
            }
            center = 0.0d;
        }
        canvas.rewind();
        int index = 0;
        if (!is_interleaved) {
            int sampleIndex = 0;
            while (index < intScale && sampleIndex < count && sampleIndex < sample_size) {
                points[index] = (float) (this.offset + (sampleIndex * xStep));
                int index2 = index + 1;
                // Example: scaleTo 480, yScale 2, sign 1, sample 50 and no offset give y 380.
                points[index2] = (float) (center - ((sample_array[sampleIndex] + sampleOffset) * this.sign * yScale));
                if (sampleIndex == 0) {
                    canvas.moveTo(points[index2 - 1], points[index2]);
                } else {
                    canvas.lineTo(points[index2 - 1], points[index2]);
                }
                index = index2 + 1;
                sampleIndex++;
            }
        } else {
            // Interleaved data draws each pair of samples as a vertical segment at one x, so
            // sample_size samples fill sample_size/2 columns of four floats each.
            int index3 = 0;
            int index4 = 1;
            while (index < intScale && index4 < count && index4 < sample_size) {
                int i = index + 1;
                points[index] = (float) (this.offset + (index3 * xStep));
                int index5 = i + 1;
                points[i] = (float) (center - ((sample_array[index4 - 1] + sampleOffset) * this.sign * yScale));
                points[index5] = points[index5 - 2];
                int index6 = index5 + 1;
                points[index6] = (float) (center - ((sample_array[index4] + sampleOffset) * this.sign * yScale));
                if (index4 == 1) {
                    canvas.moveTo(points[index6 - 3], points[index6 - 2]);
                    lastIndex = index6 - 1;
                } else {
                    canvas.lineTo(points[index6 - 3], points[index6 - 2]);
                    lastIndex = index6 - 1;
                }
                canvas.lineTo(points[lastIndex], points[lastIndex + 1]);
                index = index6 + 1;
                index3++;
                index4 += 2;
            }
        }
        if (frozen) {
            this.shifted = true;
        }
        return points;
    }

    /** Rebuilds the path (and the history slots) for a new scale on the next draw. */
    public final void updatePath() {
        onChanged(true);
    }

    public final short[] getBackBuffer() {
        return this.backBuffer;
    }

    public final int getTimebase() {
        return this.timebase;
    }

    public final int getSampleTotal() {
        return this.sampleTotal;
    }

    public final void setDelay(double value) {
        synchronized (this) {
            // Stored as a difference so that zoom + zoomOffset, the vertical scale the builders
            // use, equals value, e.g. 3 whatever zoom is.
            this.zoomOffset = value - this.zoom;
        }
        onChanged(true);
    }

    public final TracePath pathAt(int index) {
        synchronized (this.bufferQueue) {
            // Falls back to the current path when the trace is inactive or the index is past the
            // ring's end.
            if (!isActive() || index >= this.bufferQueue.size()) {
                return this.path;
            }
            return this.bufferQueue.get(index).path;
        }
    }

    public final void setProbeScale(float value) {
        this.probeScale = value;
    }

    public final void setBufferCount(int count) {
        // Counts outside 2 to 10 switch history off: 0 and 11 both become 1.
        if (count <= 1 || count > 10) {
            this.bufferCount = 1;
        } else {
            this.bufferCount = count;
        }
    }

    public final boolean isNearOffset(float fx, float fy) {
        // When the marker is above the top or below the bottom, a touch within defaultGainY of
        // that edge counts whether or not the trace is selected; otherwise a selected trace is hit
        // within defaultGainY of position.
        if ((this.position >= 0.0d || fy > ScaleTables.defaultGainY) && (this.position <= this.scaleTo || fy < this.scaleTo - ScaleTables.defaultGainY)) {
            return isSelected() && fy < this.position + ((double) ScaleTables.defaultGainY) && fy > this.position - ((double) ScaleTables.defaultGainY);
        }
        return true;
    }

    public final boolean isBufferReady(int index) {
        boolean slotReady;
        synchronized (this.bufferQueue) {
            if (index >= 0) {
                slotReady = index < this.bufferQueue.size() ? this.bufferQueue.get(index).ready : false;
            } else {
                slotReady = false;
            }
        }
        return slotReady;
    }

    /**
     * A zero probeScale makes this double division give infinity or NaN.
     */
    @Override
    public final double getValue(boolean use_byte) {
        return super.getValue(use_byte) / this.probeScale;
    }

    public final void setPolarity(int polarity) {
        // Only 1 and -1 are accepted, and only a change updates the probes and schedules a
        // rebuild.
        if (this.sign != polarity && (polarity == 1 || polarity == -1)) {
            this.sign = polarity;
            for (Probe probe : this.probes) {
                probe.update();
            }
            onChanged(true);
        }
    }

    @Override
    public final void setSelected(boolean newstate) {
        super.setSelected(newstate);
        if (!this.selected && this.highlighted) {
            setHighlighted(false);
        }
        if (!this.selected) {
            resetBuffers();
        }
    }

    public final void resetCursors() {
        this.offsetY = 0.0f;
        this.upperCursor.setPoints(this.upperCursor.basePoints);
        this.lowerCursor.setPoints(this.lowerCursor.basePoints);
    }

    public final void setFrozen(boolean flag) {
        frozen = flag;
        // Unfreezing drops the marker offset until a mode change or a frozen build sets it again.
        if (!flag) {
            this.shifted = false;
        }
        onChanged(true);
    }

    public final float getProbeScale() {
        return this.probeScale;
    }

    public final void clearSamples() {
        // The next roll-mode load then starts a new sweep.
        this.sampleCount = 0;
    }

    public final void resetBuffers() {
        // Runs once until a load sets a mode again: it allocates 2000-sample buffers, clears the
        // collected count, sets ready so the next draw rebuilds, and sets mode -1 so the next load
        // resets the timebase.
        if (this.timebaseMode != -1) {
            this.frontBuffer = new short[2000];
            this.backBuffer = new short[2000];
            clearBufferFlags();
            this.timebaseMode = -1;
            this.sampleCount = 0;
            this.timeOffset = 0.0d;
            this.shifted = true;
            this.ready = true;
        }
    }

    public final int getBufferCount() {
        return this.bufferCount;
    }
}
