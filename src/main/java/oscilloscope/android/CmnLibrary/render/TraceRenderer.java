/*
 * Draws a decoder's annotation events as shapes on a chart trace. A refresh only marks the
 * renderer busy. The shapes are rebuilt on a later onChanged(false), which getSegments makes, when
 * the source has new events or a refresh is pending. The rebuild copies offset and scale from the
 * first channel, maps each event's sample range to x and drops events outside the view. It fills
 * reused TraceSegment entries with a hexagon outline for spans or a marker square for single
 * points. onTouch and containsPoint hit-test against the trace's position.
 */
package oscilloscope.android.CmnLibrary.render;

import oscilloscope.android.CmnLibrary.ChartItem;
import oscilloscope.android.CmnLibrary.TracePath;
import oscilloscope.android.CmnLibrary.DecodeEvent;
import oscilloscope.android.CmnLibrary.Pen;
import oscilloscope.android.CmnLibrary.Probe;
import oscilloscope.android.CmnLibrary.Response;
import oscilloscope.android.CmnLibrary.ScaleTables;
import oscilloscope.android.CmnLibrary.SignalDecoder;

public final class TraceRenderer extends ChartItem
{
  /**
   * Left culling bound in pixels; setSource rescales it by screen density.
   */
  private short margin = -10;
  private SignalDecoder source = null;
  public double symbolSize = 20.0D;
  public double hitTolerance = 20.0D;
  /**
   * Grown when needed and reused across rebuilds; only the first segmentCount entries hold data
   * from the latest rebuild.
   */
  private TraceSegment[] segments = null;
  private int segmentCount = 0;
  
  public TraceRenderer(Pen style, Probe[] probes, TracePath path)
  {
    super(style, null, path);
  }
  
  private void updateScale()
  {
    // Example: a font size of 10 gives a symbol size of 12.
    symbolSize = (source.getFontSize() * 1.2F);
  }
  
  @Override
  public final void setRange(double min, double max)
  {
    super.setRange(min, max);
    onChanged(true);
  }
  
  public final void setSource(SignalDecoder s)
  {
    source = s;
    selected = (source != null);
    updateScale();
    ready = true;
    // The source must be non-null, since both updateScale and this line dereference it. The
    // margin is -10 scaled by density, however often the source is set.
    margin = ((short)(int)(-10 * source.state.density));
  }
  
  @Override
  protected final void onChanged(boolean refresh)
  {
    if (source == null) {
      return;
    }
    // Nothing is rebuilt while unselected, and a plain call also waits until the source has new
    // events or a refresh is pending.
    if ((!isSelected()) || ((!refresh) && (!source.isDone) && (!busy))) {
      return;
    }
    if (refresh)
    {
      busy = true;
      return;
    }
    updateScale();
    synchronized (source)
    {
      if (source.getChannels() != null)
      {
        setOffsetSilently(source.getChannels()[0].getOffset());
        offsetBase = source.getChannels()[0].getOffsetBase();
        setScale(source.getChannels()[0].scale);
      }
      // s converts sample indexes to pixels as x = sample * s + offset; barHeight caps the width
      // of each pointed end.
      float s = (float)(scale + offsetBase);double barHeight = source.state.density * 5.0F;
      
      int i = 0;
      // offs keeps the previous event's row when an event's data is not a Response.
      int offs = 0;
      
      segmentCount = source.getEvents().size();
      if ((segments == null) || (segments.length < segmentCount)) {
        segments = new TraceSegment[segmentCount];
      }
      for (DecodeEvent e : source.getEvents())
      {
        double x1 = (float)(e.start * s + offset);double x2 = (float)(e.end * s + offset);
        
        // Events wholly left of margin or wholly right of scaleFrom are skipped; the rest are
        // clamped to the width of margin beyond either edge.
        if ((x1 < margin) && (x2 < margin)) {
          continue;
        }
        if ((x1 > scaleFrom) && (x2 > scaleFrom)) {
          continue;
        }
        if (x1 < margin) {
          x1 = margin;
        }
        if (x2 > scaleFrom - margin) {
          x2 = scaleFrom - margin;
        }
        if (segments[i] == null)
        {
          segments[i] = new TraceSegment(this);
          segments[i].xs = new double[6];
          segments[i].ys = new double[6];
          segments[i].path = newPath();
        }
        Object o = e.getData();
        if ((o instanceof Response))
        {
          Response r = (Response)o;
          segments[i].labels = r.args;
          offs = e.row;
          segments[i].style = e.style;
        }
        // Rows stack downwards by symbolSize plus 2 pixels; for example, row 2 with symbolSize 12
        // sits 28 pixels below position before zoom.
        double y = (position + offs * (symbolSize + 2.0D)) * zoom;
        
        segments[i].span = (e.end - e.start);
        if (segments[i].span > 0)
        {
          // Each pointed end is barHeight wide, or half the width when the event is narrower than
          // two of them. Example: barHeight 5 and a width of 6 give 3 per end, a diamond; a width
          // of 20 gives 5.
          double rectEdge = x2 - x1;
          if (rectEdge < barHeight * 2.0D) {
            rectEdge = rectEdge * barHeight / (barHeight * 2.0D);
          } else {
            rectEdge = barHeight;
          }
          // The points go left tip, top left, top right, right tip, bottom right, bottom left, and
          // the path then closes back to the left tip.
          segments[i].xs[0] = x1;
          segments[i].xs[1] = (x1 + rectEdge);
          segments[i].xs[2] = (x2 - rectEdge);
          segments[i].xs[3] = x2;
          segments[i].xs[4] = (x2 - rectEdge);
          segments[i].xs[5] = (x1 + rectEdge);
          
          segments[i].ys[0] = y;
          segments[i].ys[1] = (y - symbolSize / 2.0D);
          segments[i].ys[2] = (y - symbolSize / 2.0D);
          segments[i].ys[3] = y;
          segments[i].ys[4] = (symbolSize / 2.0D + y);
          segments[i].ys[5] = (symbolSize / 2.0D + y);
          
          segments[i].pointCount = segments[i].xs.length;
          if (segments[i].path != null)
          {
            segments[i].path.rewind();
            segments[i].path.moveTo((float)x1, (float)y);
            for (int j = 1; j < segments[i].pointCount; j++) {
              segments[i].path.lineTo((float)segments[i].xs[j], (float)segments[i].ys[j]);
            }
            segments[i].path.lineTo((float)x1, (float)y);
          }
        }
        else
        {
          // A point event stores a square instead: its left and top edges, its side length, then
          // its centre.
          segments[i].xs[0] = (x1 - symbolSize / 2.0D);
          segments[i].xs[1] = symbolSize;
          segments[i].xs[2] = x1;
          
          segments[i].ys[0] = (y - symbolSize / 2.0D);
          segments[i].ys[1] = symbolSize;
          segments[i].ys[2] = y;
        }
        i++;
      }
      // Skipped events leave no entry, so the count can be lower than the number of events.
      segmentCount = i;
      

      // Marks the events as consumed, so later plain calls skip the rebuild until new events
      // arrive.
      source.isDone = false;
    }
  }
  
  @Override
  public final boolean onTouch(float x, float y)
  {
    if (!isActive()) {
      return false;
    }
    double yDouble = y;
    // Only the vertical distance to position matters; x is ignored.
    return (yDouble < position + symbolSize) && (yDouble > position - symbolSize);
  }
  
  public final SignalDecoder getSource()
  {
    return source;
  }
  
  public final boolean containsPoint(float x, float y)
  {
    // A trace parked above or below the view is hit within defaultGainY of that edge; otherwise a
    // hit needs the vertical band and an x within hitTolerance of the left edge.
    if (((position < 0.0D) && (y <= ScaleTables.defaultGainY)) || ((position > scaleTo) && (y >= scaleTo - ScaleTables.defaultGainY))) {
      return true;
    }
    double yDouble = y;
    return (yDouble < position + symbolSize) && (yDouble > position - symbolSize) && (x <= hitTolerance);
  }
  
  public final TraceSegment[] getSegments()
  {
    onChanged(false);
    return segments;
  }
  
  public final void refresh()
  {
    if (source != null) {
      onChanged(true);
    }
  }
  
  public final String getLabel()
  {
    return source != null ? source.getLabel() : "";
  }
  
  public final int getSegmentCount()
  {
    return segmentCount;
  }
}
