/*
 * Holds what TraceRenderer builds for one event: its outline coordinates and point count, a path,
 * the annotation labels, the pen, and the event's sample span.
 */
package oscilloscope.android.CmnLibrary.render;

import oscilloscope.android.CmnLibrary.TracePath;
import oscilloscope.android.CmnLibrary.Pen;

public final class TraceSegment {
    private TraceRenderer renderer;
    public double[] xs;
    public double[] ys;
    public int pointCount;
    public TracePath path;
    public String[] labels;
    public Pen style;
    public int span;

    public TraceSegment(TraceRenderer ir) {
        renderer = ir;
    }
}
