/*
 * A SurfaceView that draws an oscilloscope screen and turns touches into edits of the shared
 * Oscilloscope activity's state. drawFrame paints the grid, time annotations, waveform paths with
 * fading persistence copies, trigger lines with value bubbles and probe bitmaps, measurement
 * cursors and a channel legend. When the activity is zoomed, the frame goes into the persistence
 * bitmap and only activity.displayRect of it is scaled onto the surface. onTouchEvent picks one
 * item on touch-down, then drags it, pans the zoom region, or pinch-zooms. surfaceChanged must run
 * first: it sets sizes and scales, allocates the bitmap and starts a RenderThread, which
 * surfaceDestroyed stops and joins.
 */
package oscilloscope.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ListIterator;

import oscilloscope.android.CmnLibrary.OscState;
import oscilloscope.android.CmnLibrary.ScaleTables;
import oscilloscope.android.CmnLibrary.SourceInfo;
import oscilloscope.android.CmnLibrary.WaveformTrace;
import oscilloscope.android.CmnLibrary.render.TraceRenderer;
import oscilloscope.android.CmnLibrary.render.TraceSegment;
import oscilloscope.android.SharedLibrary.BitmapWrapper;
import oscilloscope.android.SharedLibrary.ColorPaint;

public class OscilloscopeView extends SurfaceView
                                 implements SurfaceHolder.Callback {
	
	/**
	 * Owning activity, cast from the constructor's context; it holds the state, channels,
	 * triggers, zoom rectangle and handlers that this view reads and changes.
	 */
	Oscilloscope activity;
	
	private int viewWidth;
	private int viewHeight;
	
	private final int padding = 5;
	/**
	 * The grid has 50 vertical and 40 horizontal divisions. Every fifth line is a major line and
	 * the middle one (25 or 20) is the axis.
	 */
	private final int xDivisions = 50;
	private final int yDivisions = 40;
	
	/**
	 * Pixel spacing between grid lines, set in surfaceChanged as (size - 1) / divisions so the
	 * last line lands on pixel size - 1.
	 */
	private float xScale;
    private float yScale;
	
    public volatile boolean paused;
	
    /**
     * Bound to the buffer bitmap by createBuffer, so anything drawn through it lands in the
     * persistence buffer.
     */
    Canvas bufferCanvas;
    
	private RenderThread renderThread;
	/**
	 * Set to a pixel count in surfaceChanged, viewHeight / 8; for a 480 px tall view that is 60
	 * px.
	 */
	private float touchSlop; // minimum pinch distance before a zoom is applied
	
	private Path path;
	private Paint persistPaint;
	private Paint gridPaint;
	private Paint labelPaint;
	private Paint tagPaint;
	
	private RectF legendRect; 
	private RectF axisLabelRect;
	private RectF bubbleRect;
	private Rect textBounds;
	
	/**
	 * Annotation chosen on touch-down; moveSelected moves it vertically until the finger lifts.
	 */
	private TraceRenderer dragMarker = null; // annotation currently being dragged
	/**
	 * Item position minus touch y at grab time, so the dragged item keeps its distance from the
	 * finger instead of jumping to it.
	 */
	private double grabOffset;
	
	private boolean touchDown = false;
	private boolean tapCandidate = false;
	private boolean multiTouch = false;
	
	private float downX; // DOWN event x coordinate
	private float downY; // DOWN event y coordinate
	/**
	 * Updated on every move for trigger drags, so those shifts are incremental. During a zoomed
	 * pan they stay at the touch-down point, so the pan is measured from the start of the gesture.
	 */
	private float dragStartX; // last x coordinate during a finger drag
	private float dragStartY; // last y coordinate during a finger drag
	
	// finger distances for pinch to zoom
	private float pinchStartDx = 0;
	private float pinchStartDy = 0;
	
	boolean draggingTrigger = false;
	boolean draggingCursor = false;
	private int savedSelection = -1; 
	/**
	 * Index into state.channelOrder, not a channel number, as returned by findTraceAt.
	 */
	int dragTrace = -1; // initially there is no waveform we're dragging
	
	/**
	 * Cursor hit in the first and in the second half of measureHelper.traces; -1 means no hit in
	 * that half.
	 */
	private int[] markerIndices = new int[] { 
			-1, -1 
	};

	/**
	 * Sized viewWidth+1 by viewHeight+1; bufferCanvas draws into it and the zoom path samples
	 * displayRect from it.
	 */
	private Bitmap buffer; // persistence buffer
	private Rect viewRect; // rectangle for actual screen area
	/**
	 * Copy of displayRect taken on touch-down while zoomed, so pan offsets are applied to the
	 * region as it was when the gesture began.
	 */
	private Rect panStartRect; // display region when a pan starts
	
	private GestureDetector gestureDetector;

	private volatile boolean running = false;
	/**
	 * Reused for every pinch message; slot 0 carries the selected channel.
	 */
	private int[] messageArgs;  // cached arguments for UI thread messages
	public SurfaceHolder holder; // reference to the surface we are drawing on
	/**
	 * Copied from activity.zoomed at the start of each frame; surfaceChanged reads this copy.
	 */
	private boolean zoomed; // whether the zoomed display is shown
	
	/**
	 * Sets up paints and label rectangles, then registers this view for surface callbacks. Sizes,
	 * scales and the bitmap wait for surfaceChanged. The label paints take their text size from
	 * the activity's state.
	 */
	public OscilloscopeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		path = new Path(); // our waveform path
		persistPaint = new Paint(); // the paint used by persistence
		buffer = null;  // create buffer later after we know screen parameters
		textBounds = new Rect(); // text size cache
		if (!this.isInEditMode()) {
		    activity = (Oscilloscope) context;
		}
		
		gridPaint = new Paint();
		gridPaint.setColor(Color.GRAY);
		gridPaint.setAlpha(150);
		
		messageArgs = new int[10];
		
		labelPaint = new Paint(); // labels for channel text
		labelPaint.setColor(Color.LTGRAY);
		labelPaint.setTextSize(activity.state.fontSizePx);
		tagPaint = new Paint(); // below channel text
		tagPaint.setColor(Color.BLACK);
		tagPaint.setTextSize(activity.state.fontSizePx);
		
		axisLabelRect = new RectF(); // voltage trigger label bubble
		bubbleRect = new RectF(); // time trigger label bubble
		legendRect = new RectF();
		
        viewRect = new Rect(); // rectangle fitting all available canvas space
        panStartRect = new Rect();
        
		getHolder().addCallback(this); 
		// The detector receives every event after onTouchEvent has handled it, and its result
		// becomes onTouchEvent's return value.
		gestureDetector = new GestureDetector(context, new oscilloscope.android.OscilloscopeGestureListener(this, (byte) 0));
		// own canvas for the persistence buffer
		bufferCanvas = new Canvas();
	}
	
	/**
	 * Checks channels in channelOrder from front to back and returns the position of the first one
	 * whose onTouch reports a hit, storing grabOffset for the drag. It returns -1 when nothing is
	 * hit or x lies at or past viewWidth.
	 */
	private int findTraceAt(float x, float y) {
		if (x < viewWidth) {
			for (int i = 0; i < activity.state.channelOrder.length; i ++) {
				if (activity.channels[activity.state.channelOrder[i]].onTouch(x, y)) {
					grabOffset = (float) (activity.channels[activity.state.channelOrder[i]].getPosition() - y);
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Applies a vertical drag only while y is strictly inside the view. If both a trace and an
	 * annotation are selected, both move.
	 */
	private void moveSelected(float y) {
		
	    // move the dragged trace
		if (dragTrace != -1 && y < viewHeight && y > 0) {
			// The channel gets the raw finger y and the grab offset and places itself from them.
			activity.channels[activity.state.channelOrder[dragTrace]].scrollTo(y, (float) grabOffset);
		}
		
		// move the dragged annotation
		if (this.dragMarker != null && y < viewHeight && y > 0) {
		    dragMarker.setPosition(y + grabOffset); // offset by current y location
		}
		
	}
	
	/**
	 * Rebuilds the persistence bitmap at the current view size; viewWidth and viewHeight must
	 * already be set. The old bitmap is recycled first so its pixel memory is freed right away
	 * rather than waiting for garbage collection.
	 */
	final void createBuffer() {
		if (buffer != null) { buffer.recycle(); }
		buffer = Bitmap.createBitmap(viewWidth+1, viewHeight+1, Bitmap.Config.ARGB_8888);
		bufferCanvas.setBitmap(buffer);
	}

    public final void setLabelSize(float s) {
		labelPaint.setTextSize(s);
		tagPaint.setTextSize(s);
	}
    
    /**
     * Draws grid, annotations, traces and overlays.
     * @param displayCanvas canvas of the persistence buffer
     * @param gridCanvas canvas of the surface
     */
	public final void drawFrame(Canvas displayCanvas, Canvas gridCanvas) {
	    
	    // The layout editor has no activity state to draw from.
	    if (isInEditMode()) {
	        return;
	    }
	    
	    zoomed = activity.zoomed;
	    
	    Canvas canvas;

	    // If we are zoomed, draw to the buffer canvas
	    if (zoomed) {
	        // The zoom buffer is redrawn from scratch each frame, so it is cleared first;
	        // otherwise old traces would smear.
	        displayCanvas.drawColor(Color.BLACK); // clear canvas
            canvas = displayCanvas;
	    } else {
	        canvas = gridCanvas;
	    }
	    
	    gridCanvas.drawColor(Color.BLACK);
        
        // draw the vertical grid lines
	    int lastAlpha = -1;
	    // Grid lines go to the zoom buffer when zoomed, so they scale with the traces. Examples: i
	    // = 25 is the bright axis (250), i = 10 a major line (150), i = 7 a minor line (50).
	    // setAlpha runs only when the level changes.
	    for (float i = 0; i <= xDivisions; i ++) {
	        int alpha;
	        if (i == xDivisions / 2) {
	            alpha = 250; // very bright for center axis
	        } else if (i % 5 == 0) {
	            alpha = 150; // fainter for major scale division lines
	        } else {
	            alpha = 50; // very faint for minor scale division lines
	        }
	        
	        if (alpha != lastAlpha) {
	            gridPaint.setAlpha(alpha);
	        }
	        lastAlpha = alpha;
	        canvas.drawLine(i * xScale, 0, i * xScale, viewHeight, gridPaint);
	    }

	    // draw the horizontal grid lines
	    lastAlpha = -1;
        for (float i = 0; i <= yDivisions; i ++) {
            int alpha;
            if (i == yDivisions / 2) {
                alpha = 250; // very bright for center axis
            } else if (i % 5 == 0) {
                alpha = 150; // fainter for major scale division lines
            } else {
                alpha = 50; // very faint for minor scale division lines
            }
            if (alpha != lastAlpha) {
                gridPaint.setAlpha(alpha);
            }
            lastAlpha = alpha;
            canvas.drawLine(0, i * yScale, viewWidth, i * yScale, gridPaint);
       }
		
	    // draw any time annotations
		for (TraceRenderer r : activity.state.annotations) {

		    if (r.isActive()) {
	    	
		        if (!zoomed) {
		            canvas = gridCanvas; 		    
		        }
		    
    		    canvas.drawLine(0, (float) r.getPosition(), viewWidth, (float) r.getPosition(), r.paint);
    		    TraceSegment[] segs = r.getSegments(); // cached list of segments
    		    int count = r.getSegmentCount();
    		    double textWidth = 0;
    		    String label;
    	    
    		    for (int i = 0; i < count; i ++) {
    		        TraceSegment seg = segs[i];
    		        seg.style.setStyle(Paint.Style.FILL);
    		        double width, y;
    		        // A segment with span > 0 is a path spanning xs[0]..xs[3] with its label under
    		        // ys[1]. Otherwise it is a dot centred on xs[2], ys[2] whose diameter is
    		        // xs[1].
    		        if (seg.span > 0) {
    		            // paired marker
    		            width = seg.xs[3] - seg.xs[0];
    		            y = seg.ys[1];
    		            canvas.drawPath(seg.path, seg.style);
    		        } else {
    		            // single dot marker
    		            width = seg.xs[1];
    		            y = seg.ys[0];
    		            canvas.drawCircle((float) seg.xs[2], (float) seg.ys[2], (float) width / 2, seg.style);
    		        }
    		        // Segments narrower than 10 px get no text. Otherwise the first label
    		        // measuring under width - 5 wins, e.g. width 40 with labels measuring 50 and
    		        // 30 picks the second; if none fits, "..." is tried.
    		        label = ""; // empty label as default
    		        if (width >= 10) {
        		        // iterate over possible labels
        		        for (String l : seg.labels) {
        		            textWidth = tagPaint.measureText(l);
        		            if (textWidth < width - 5) {
        		                label = l; // first label that fits
        		                break;
        		            }
        		        }
        		        // if no labels fit, try an ellipsis
        		        if (label.isEmpty()) {
        		            textWidth = tagPaint.measureText("...");
        		            if (textWidth < width - 5) {
        		                label = "...";
        		            }
        		        }
        		    }
    		        
    		        // horizontally center text using calculated width
    		        canvas.drawText(label, (float) (seg.xs[0] + (width/2) - (textWidth/2)), (float)(y + tagPaint.getTextSize()), tagPaint);
    		    }

		    }
		    
		    // The loop leaves canvas on displayCanvas, so the target is chosen again below before
		    // traces are drawn.
		    canvas = displayCanvas;
	    }
	    
		if (zoomed) {
		    canvas = displayCanvas;
		} else {
		    canvas = gridCanvas;
		}
		
		// Trace paths and persistence buffers are read while holding this view's monitor.
		synchronized (this) {
            // channelOrder is walked from last to first, so channelOrder[0] is painted on top.
            // That matches findTraceAt, which tests it first.
            for (int ch = activity.state.channelOrder.length - 1; ch >= 0; ch--) {
                int index = activity.state.channelOrder[ch];
                if (activity.channels[index].isSelected()) {
                    WaveformTrace trace = activity.channels[index];
                    canvas.drawPath(trace.currentPath(), trace.paint);
                    // draw persisted traces if available
					int max = activity.channels[index].getBufferCount();
					if (max > 1) {
						// The channel paint is copied into persistPaint so that changing width and
						// alpha leaves the live trace's paint untouched.
						persistPaint.set((ColorPaint) activity.channels[index].paint); // copy
						persistPaint.setStrokeWidth(1);
						for (int n = 1; n < max; n ++) {
							if (!activity.channels[index].isBufferReady(n)) { break; }
							persistPaint.setAlpha(255 - (255/max)*n);
							canvas.drawPath(activity.channels[index].pathAt(n), persistPaint);
						}
					}
                }
            }
        }
		
        if (zoomed) {
            // The zoom path draws the buffer field, so displayCanvas is expected to be
            // bufferCanvas; displayRect is the source region and the whole surface the
            // destination.
            gridCanvas.getClipBounds(viewRect); // rectangle of entire display
            gridCanvas.drawBitmap(buffer, activity.displayRect, viewRect, null);
        } else {
            // While not zoomed, displayRect tracks the full surface, so a new zoom starts from the
            // whole view.
            gridCanvas.getClipBounds(activity.displayRect); // copy region to zoom into
        }

		// draw time trigger
		if (activity.timeTrigger.isSelected()) {
	        if (activity.timeTrigger.isActive()) {
			    gridCanvas.drawLines(activity.timeTrigger.getPoints(), activity.timeTrigger.paint);
	    	
                // format time label from trigger position and time base
                OscState state = activity.state;
                float position = (float) activity.timeTrigger.centerOffset();
                // The trigger's distance from centre, in pixels, is turned into time by scaling
                // with the base rate and the pixel width of 10 divisions of displayWidth.
                String label = state.measure.timeText(position * state.getBaseRate() * 25.0 / (state.displayWidth / 10.0F));

    	        labelPaint.getTextBounds(label, 0, label.length(), textBounds);

    	        // figure out the rectangle for the bubble
    	        bubbleRect.bottom = (bubbleRect.top + textBounds.width() + 12);
    	        bubbleRect.left = (float) (activity.timeTrigger.getOffset() - textBounds.height() / 2 - 5.0);
    	        bubbleRect.right = (bubbleRect.left + textBounds.height() + 8);

    	        // draw a rotated text label
    	        gridCanvas.drawRoundRect(bubbleRect, 10, 10, activity.timeTrigger.paint);
    	        gridCanvas.save();
    	        // Rotating about the bubble's top-left corner makes the text run downward inside
    	        // the bubble; save/restore undoes the rotation for later drawing.
    	        gridCanvas.rotate(90, bubbleRect.left, bubbleRect.top); // Rotate Canvas instead of Text
    	        gridCanvas.drawText(label, bubbleRect.left + 5, bubbleRect.top-5, labelPaint);
    	        gridCanvas.restore();
	        }
	        
	        // draw the probe bitmap
	        BitmapWrapper probe = (BitmapWrapper) activity.timeTrigger.probes[0];
            // The probe marker is drawn whenever the trigger is selected, centred on its x offset
            // at the top edge.
            gridCanvas.drawBitmap(probe.getBitmap(), (float) (activity.timeTrigger.getOffset() - probe.getWidth() / 2), 0, gridPaint);
	                
		}
		
		// draw voltage trigger
        if (activity.voltTrigger.isSelected()) {
            
            if (activity.voltTrigger.isActive()) {
                gridCanvas.drawLines(activity.voltTrigger.getPoints(), activity.voltTrigger.paint);
                
                // format text label in volts of the active channel
                OscState state = activity.state;
                float position = (float) activity.voltTrigger.getScaledOffset();
                // The scaled offset is converted to volts using the volts-per-division entry of
                // the active channel's current range.
                String label = state.measure.voltageText(state.measure.scaleLevel(position, ScaleTables.voltsPerDivision[state.channels[state.activeChannel].getIndex(false)]));
    
                labelPaint.getTextBounds(label, 0, label.length(), textBounds);
                
                // figure out the rectangle for the bubble
                axisLabelRect.top = (float) (activity.voltTrigger.getPosition() - textBounds.height() / 2 - 5.0);
                axisLabelRect.bottom = (float) (activity.voltTrigger.getPosition() + textBounds.height() / 2 + 5.0);
                axisLabelRect.right = (axisLabelRect.left + textBounds.width() + 12);
                gridCanvas.drawRoundRect(axisLabelRect, 10, 10, activity.voltTrigger.paint);
                gridCanvas.drawText(label, axisLabelRect.left + 5, (float) (activity.voltTrigger.getPosition() + textBounds.height() / 2), labelPaint);
            }
    	    
            // needs to be drawn after labels
            BitmapWrapper probe = (BitmapWrapper) activity.voltTrigger.probes[0];
            // The probe is drawn at the left edge, vertically centred on the trigger level.
            gridCanvas.drawBitmap(probe.getBitmap(), 0, (float) (activity.voltTrigger.getPosition() - probe.getHeight() / 2), gridPaint);
        }
		
		// paint all metrics for both pairs of cursors
        if (activity.measureHelper.isEnabled()) {
    		// Each label sits at its line's start point; for the first two traces it is moved left
    		// by its width and down by its height (plus 3 px), so it sits beside the line.
    		for (int i = 0; i < activity.measureHelper.traces.length; i ++) {
    		    gridCanvas.drawLines(activity.measureHelper.traces[i].getPoints(), activity.measureHelper.traces[i].paint);
    		    String label = activity.measureHelper.traces[i].getLabel();
    	        labelPaint.getTextBounds(label, 0, label.length(), textBounds);
    		    gridCanvas.drawText(activity.measureHelper.traces[i].getLabel(),
                        activity.measureHelper.traces[i].getPoints()[0] - (i < 2 ? textBounds.width() + 3 : 0),
    		            activity.measureHelper.traces[i].getPoints()[1] + (i < 2 ? textBounds.height() + 3 : 0),
    		            labelPaint);
    		}
    		
    		// draw precalculated rectangle handles
    		gridCanvas.drawRect(activity.measureHelper.getTopRect(), activity.measureHelper.getGridPaintPrimary());
    		gridCanvas.drawRect(activity.measureHelper.getBottomRect(), activity.measureHelper.getGridPaintSecondary());
    		
        }

        // Legend entries run left to right from x = 10 along the bottom. A channel appears only if
        // its horizontal label is non-empty, in its own colour, followed by its vertical label in
        // light grey. Each entry sits on a tagPaint box and x advances by the measured text width.
        int x = 10;  // x coordinate
        SourceInfo[] infos = activity.getChannelLabels();

        // this loop draws the channel labels
        for (int i = 0; i < infos.length; i ++) {
            if (!infos[i].horizontalLabel.isEmpty()) {
                String source = infos[i].horizontalLabel + " ";
                legendRect.left = x;
                legendRect.right = legendRect.left + labelPaint.measureText(source);
                // legendRect.bottom is fixed at viewHeight - 1 by surfaceChanged; only the sides
                // and top change per entry.
                legendRect.top = legendRect.bottom - labelPaint.getTextSize();
                gridCanvas.drawRect(legendRect, tagPaint);
                // change color and draw the text
                labelPaint.setColor(infos[i].paint.getColor());
                gridCanvas.drawText(source, x, viewHeight-5, labelPaint);
                // advance x past this segment
                x = (int) (x + legendRect.width());
                if (!infos[i].verticalLabel.isEmpty()) {
                    String name = infos[i].verticalLabel + " ";
                    legendRect.left = x;
                    legendRect.right = legendRect.left + labelPaint.measureText(name);
                    legendRect.top = legendRect.bottom - labelPaint.getTextSize();
                    gridCanvas.drawRect(legendRect, tagPaint);
                    labelPaint.setColor(Color.LTGRAY);
                    gridCanvas.drawText(name, x, viewHeight-5, labelPaint);
                    x = (int) (x + legendRect.width());
                }
            }
        }

        // The legend loop recolours labelPaint, so the default colour is restored for the next
        // frame's trigger labels.
        labelPaint.setColor(Color.LTGRAY);
	}
 
    @Override
	public boolean onTouchEvent(MotionEvent event) {
 
	    int count = event.getPointerCount();
	    
		// getAction() is not masked, so pointer-down and pointer-up actions for extra fingers
		// match no case; a second finger is first noticed through the pointer count in
		// ACTION_MOVE.
		switch (event.getAction()) {
		
	    case MotionEvent.ACTION_DOWN:
            tapCandidate = true;
            touchDown = true;
            downY = event.getY();
            downX = event.getX();
            pinchStartDx = pinchStartDy = 0;
            dragStartX = event.getX();
            dragStartY = event.getY();
		
		    // select existing marker, trigger, trace or annotation
	        if (count == 1) {
	            float x = event.getX();
	            float y = event.getY();
	            
	        	boolean selected = false;
	            // Touch-down picks at most one target, in priority order: measurement cursors,
	            // then the time trigger, then the voltage trigger. Below those, an unzoomed view
	            // tries a trace and then an annotation, while a zoomed view prepares a pan.
	            markerIndices[0] = markerIndices[1] = -1;
	            
	            if (activity.measureHelper.isEnabled() && x < viewWidth) { 
                    // Each half stops at its first hit. The other cursor of the pair loses its
                    // highlight: a hit on 0 clears 1 and any later hit clears 0. In the second
                    // half of four traces, a hit on 2 clears 3 and a hit on 3 clears 2.
                    for (int i = 0; i < activity.measureHelper.traces.length/2 && markerIndices[0] == -1; i ++) {
                        if (activity.measureHelper.getTrace(i).hitTest(x, y)) {
                            markerIndices[0] = i;
                            activity.measureHelper.getTrace(i).setHighlighted(true);
                            activity.measureHelper.getTrace(i > 0 ? 0 : i + 1).setHighlighted(false);
                            selected = true;
                        }
                    }
                    
                    for (int i = activity.measureHelper.traces.length / 2; i < activity.measureHelper.traces.length && markerIndices[1] == -1; i ++) {
                        if (activity.measureHelper.getTrace(i).hitTest(x, y)) {
                            markerIndices[1] = i;
                            activity.measureHelper.getTrace(i).setHighlighted(true);
                            activity.measureHelper.getTrace(i > activity.measureHelper.traces.length / 2 ? activity.measureHelper.traces.length / 2 : i + 1).setHighlighted(false);
                            selected = true;
                        }
                    }
	            }
	            
                if (!selected) {
                    if (activity.timeTrigger.onTouch(event.getX(), event.getY())) {
                        draggingTrigger = true;
                        activity.timeTrigger.setVisible(true);
                    } else {
                        if (activity.voltTrigger.onTouch(event.getX(), event.getY())) {
                            // Dragging the voltage level shows both trigger markers; both are
                            // hidden again on release.
                            draggingCursor = true;
                            activity.voltTrigger.setVisible(true);
                            activity.timeTrigger.setVisible(true);
                        } else {
                            if (!activity.zoomed) { 
                                dragTrace = findTraceAt(event.getX(), event.getY());
                                
                                // handling time annotations
                                if (dragTrace == -1) {
                                    float selectX = event.getX();
                                    float selectY = event.getY();
                                    
                                    dragMarker = null; // reset all annotations
                                    // Annotations are drawn in list order, so walking backwards
                                    // tests the topmost one first.
                                    ListIterator<TraceRenderer> li = activity.state.annotations.listIterator(activity.state.annotations.size());
                                    // iterate backwards over annotation list
                                    while(li.hasPrevious()) {
                                        TraceRenderer r = li.previous();
                                        
                                        // the first annotation hit becomes the drag candidate
                                        if (r.onTouch(selectX, selectY)) {
                                            grabOffset = (float) r.getPosition() - selectY;
                                            dragMarker = r;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // cache the current draw region for panning
                                panStartRect.set(activity.displayRect);
                            }
                        }
                    }
	            
                    if (savedSelection != -1) {
                        activity.state.selectedChannel = savedSelection;
                    }
                }
	        }
    		
    		if (count > 1) {
    		    multiTouch = true;
    		    tapCandidate = false;
    		}
		    break;
		    
        // Release, cancel and outside all end the gesture the same way and reset every drag flag
        // for the next touch-down.
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_OUTSIDE:
            
        	// a tap on a trace selects its channel
            if (tapCandidate) {
                if (!draggingCursor && !draggingTrigger) {
                    // An undisturbed tap that did not move a trigger selects the trace under the
                    // finger, passing its channelOrder position to selectChannel.
                    int savedSource = this.findTraceAt(event.getX(), event.getY());
                    if (savedSource != -1) {
                        savedSelection = activity.state.selectChannel(savedSource);
                    }
                }
            }
            
            if (savedSelection != -1) {
                activity.setActiveChannel(savedSelection);
            }

    		if (draggingTrigger) {
    			draggingTrigger = false;
    			activity.timeTrigger.setVisible(false);
    		}
    		
    		if (draggingCursor) {
    			draggingCursor = false;
    			activity.voltTrigger.setVisible(false);
    			activity.timeTrigger.setVisible(false);
    		}
    		
    		multiTouch = false;
    		touchDown = false;
    		pinchStartDy = 0f;
    		pinchStartDx = 0f;
    		
    		if (dragTrace != -1) {
    			// The dragged channel resets its cursors when the drag ends.
    			activity.channels[activity.state.channelOrder[dragTrace]].resetCursors();
    		}
    		
    		dragTrace = -1;
    		savedSelection = -1;
        	
    		dragMarker = null;
    		
            // The tap message is sent only if the touch never moved more than 10 px or used a
            // second finger.
            if (tapCandidate) {
                // notify the UI of the single tap
                activity.uiHandler.obtainMessage(17).sendToTarget();
            }
            
    		tapCandidate = false;
    		break;
		
        // drag or pinch event
        case MotionEvent.ACTION_MOVE:
        	
            // cancel tap candidacy if moving beyond some x, y threshold
        	if (tapCandidate) {
                // More than 10 px of travel on either axis, or a second finger, means the touch is
                // no longer a tap.
                if ((Math.abs(downY - event.getY()) > 10.f) ||
                        (Math.abs(downX - event.getX()) > 10.f) || multiTouch) {
                    tapCandidate = false;
                }
            }
            
            // single touch drag
    		if (count == 1 && touchDown && !multiTouch) {
    		    if (markerIndices[0] != -1 || markerIndices[1] != -1) {
                    float x = event.getX();
                    float y = event.getY();
                    
                    // out of bounds, do not honor the move
                    if (y >= viewHeight || y <= 0 || x >= viewWidth) {
                        break;
                    }
                    
                    for (int i = 0; i < 2; i ++) {
                        if (markerIndices[i] == -1) {
                            continue;
                        }
                        // Each selected cursor jumps to the finger; no grab offset is kept.
                        activity.measureHelper.getTrace(markerIndices[i]).setPosition(y);
                        activity.measureHelper.getTrace(markerIndices[i]).setOffset(x);
                    }

                } else {
    				// handles horizontal and vertical dragging
    				if (draggingCursor) {
    					// The level moves by the change since the previous move event, then the
    					// reference y advances so the next shift is incremental.
    					activity.voltTrigger.shift(event.getY()-dragStartY);
    					dragStartY = event.getY();
    				} else if (draggingTrigger || (activity.state.isPaused && !activity.zoomed)) {
                        activity.timeTrigger.nudge(event.getX()-dragStartX);
    				    
    				    if (activity.state.isPaused || activity.state.isFrozen) {
    				        // When paused or frozen, every waveform is shifted opposite to the
    				        // trigger nudge by the same horizontal delta.
    				        float dx = dragStartX - event.getX();
    			    
    			            for (int i = 0; i < activity.state.channelOrder.length; i ++) {
    			                activity.channels[i].adjustOffset(dx); // offset entire waveforms
    			            }
    				    }
    				    
                        dragStartX = event.getX();
                        
                        // possibly pan channel
                        moveSelected(event.getY());
    				}                    
    				
    				else if (activity.zoomed) {
    				    // pan the zoomed region
                        float dx = event.getX()-dragStartX;
                        float dy = event.getY()-dragStartY;
                        dx /= activity.state.zoomLevel;
                        dy /= activity.state.timeScale;
                        
                        int top = panStartRect.top - (int) (dy + 0.5f);
                        int bottom = panStartRect.bottom - (int) (dy + 0.5f);
                        int left = panStartRect.left - (int) (dx + 0.5f);
                        int right = panStartRect.right - (int) (dx + 0.5f);
                        
                        // Each axis is updated only if the shifted region stays inside viewRect; a
                        // pan that hits an edge stops on that axis and can still move on the
                        // other.
                        if (left >= 0 && right <= viewRect.right) {
                            activity.displayRect.left = left;
                            activity.displayRect.right = right;
                        }
                        
                        if (top >= 0 && bottom <= viewRect.bottom) {
                            activity.displayRect.top = top;
                            activity.displayRect.bottom = bottom;
                        }

                        activity.measureHelper.handler.sendEmptyMessage(2); // reset
    				} else {
	                    moveSelected(event.getY());
    				}
                }
    		}
    		
    		// multi-touch events use pinch
    		if (count > 1 && touchDown) {
    			
    			multiTouch = true;
    			
    		    // initialize to the original fingers when a multi-touch event starts
    			if (0 == pinchStartDx && 0 == pinchStartDy) {
                    pinchStartDx = Math.abs(event.getX(0)-event.getX(1));
                    pinchStartDy = Math.abs(event.getY(0)-event.getY(1));
    			}
    			
    			// find the potential deltas
    			float dx = Math.abs(event.getX(0)-event.getX(1));
    			float dy = Math.abs(event.getY(0)-event.getY(1));
    			float dx2 = Math.abs(pinchStartDx - dx);
    			float dy2 = Math.abs(pinchStartDy - dy);
    			
    			// When not zoomed, a change in finger spread beyond touchSlop sends message 9 with
    			// one mode per axis. For example, with a slop of 60, fingers going from 200 to 130
    			// px apart give a horizontal change of 70 and mode 1. Only the axes that fired get
    			// a new baseline, so slow pinches add up until they cross the slop.
    			if (!activity.zoomed && (dx2 > touchSlop || dy2 > touchSlop)) {
                    messageArgs[0] = activity.state.selectedChannel;
                    // pinch mode message: 1 narrows, 2 widens, 0 unchanged
                    activity.uiHandler.obtainMessage(9,
                            dx2 > touchSlop ? (pinchStartDx > dx ? 1 : 2) : 0, // horizontal
                            dy2 > touchSlop ? (pinchStartDy > dy ? 1 : 2) : 0, // vertical
                            messageArgs).sendToTarget();

                    if (dx2 > touchSlop) {
                        pinchStartDx = dx;
                    }
                    
                    if (dy2 > touchSlop) {
                        pinchStartDy = dy;
                    }
    			} else {
    			    
                    // Unzoomed pinches below the slop do nothing.
                    if (!activity.zoomed) {
                        break;
                    }

                    // horizontal pinch
                    if (!activity.state.isHorizontalLocked &&
                            (activity.state.zoomLevel < 10 || pinchStartDx >= dx)) {
                        dx2 /= activity.state.zoomLevel;
                        if (activity.displayRect.left + (pinchStartDx > dx ? -dx2 : dx2) >= 0) {
                            activity.displayRect.left += (int) (pinchStartDx > dx ? -dx2 : dx2);
                        }
                        
                        if (activity.displayRect.right + (pinchStartDx > dx ? dx2 : -dx2) <= viewRect.right) {
                            activity.displayRect.right += (int) (pinchStartDx > dx ? dx2 : -dx2);
                        }
                        
                        // update new zoom level
    				    activity.setZoomX((float) (viewRect.right - viewRect.left) / (activity.displayRect.right - activity.displayRect.left) );
    				    pinchStartDx = dx;
                    }
    				
    				// vertical pinch
    				if (!activity.state.isVerticalLocked &&
    				        (activity.state.timeScale < 8 || pinchStartDy >= dy))
    				{
    				    dy2 /= activity.state.timeScale;
    				    
    				    if (activity.displayRect.top + (pinchStartDy > dy ? -dy2 : dy2)  >= 0) {
    				        activity.displayRect.top += (int) (pinchStartDy > dy ? -dy2 : dy2);
    				    }
    				    if (activity.displayRect.bottom + (pinchStartDy > dy ? dy2 : -dy2) <= viewRect.bottom) {
    				        activity.displayRect.bottom += (int) (pinchStartDy > dy ? dy2 : -dy2);
    				    }

                        // update new zoom level
    				    activity.setZoomY((float) (viewRect.bottom - viewRect.top) / (activity.displayRect.bottom - activity.displayRect.top));
                        pinchStartDy = dy;
    				}
    			}
    		}
    		
            break;
		}

        // Every touch event marks the state ready, whichever case ran.
        activity.state.isReady = true;
		
		return gestureDetector.onTouchEvent(event);
	}

	@Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	    // rescale the zoomed region to the new size
        if (zoomed) {
            activity.displayRect.top = (int) ((activity.displayRect.top * height) / (float) viewHeight + 0.5f);
            activity.displayRect.bottom = (int) ((activity.displayRect.bottom * height) / (float) viewHeight + 0.5f);
            activity.displayRect.left = (int) ((activity.displayRect.left * width) / (float) viewWidth + 0.5f);
            activity.displayRect.right = (int) ((activity.displayRect.right * width) / (float) viewWidth + 0.5f);
        }

		// Landscape surfaces use their full size. Otherwise the height is derived from the view
		// width at 5:4, so a width of 1000 gives a height of 800.
		if (width > height) {
			viewHeight = height;
			viewWidth = width;
		} else {
		    // 5:4 ratio target
			viewWidth = getWidth();
			viewHeight = (int) (viewWidth / 1.25f);
		}
		
		touchSlop = (float) viewHeight / 8.0f;
		xScale = (float) (viewWidth - 1) / (float) xDivisions;
		yScale = (float) (viewHeight - 1) / (float) yDivisions;
		// The activity hears about the new size only after the scales and slop have been
		// recomputed.
		activity.onSizeChanged(viewWidth, viewHeight);

		legendRect.left = 10;
	    legendRect.right = 210;
	    legendRect.bottom = viewHeight - 1;
	    
		// These anchors fix where the trigger bubbles sit: the voltage label at 70% of the width,
		// the time label at 60% of the height (each minus 5 px).
		axisLabelRect.left = viewWidth - 0.3f * viewWidth - 5;
		bubbleRect.top = viewHeight  - 0.4f * viewHeight - 5;

		if (!zoomed) {
		    createBuffer(); // creates a buffer for persistence
		} // else, keep the old buffer
		
		// One render thread per surface; surfaceDestroyed clears the field, so the next surface
		// starts a fresh thread.
		if (renderThread == null) {
    		// start the render thread
    		renderThread = new RenderThread(this, this.getHolder(), this);
    		renderThread.setRunning(true);
    		renderThread.start();
		}
		activity.surfaceReady = true;
	}

	@Override
    public void surfaceCreated(SurfaceHolder holder) {
	    this.setKeepScreenOn(true); // when we're visible, stay awake
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // tell the thread to shut down and wait for it to finish
        renderThread.setRunning(false);
        
        boolean retry = true;
        // join is retried until it completes without interruption, so the render thread has
        // finished before the surface is released. Interrupts are swallowed.
        while (retry) {
            try {
                renderThread.join();
                renderThread = null;
                retry = false;
            } catch (InterruptedException e) { }
        }
        
        this.setKeepScreenOn(false);
        activity.surfaceReady = false;
    }

    /**
     * Gesture listener passed to the gesture detector.
     */
    public class OscilloscopeGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Both callbacks report the event as handled, so a detector using this listener would
         * return true from onDown and keep receiving the rest of the gesture.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }
        
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }
    
}
