package oscilloscope.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.ListIterator;

import oscilloscope.android.CmnLibrary.ScaleTables;
import oscilloscope.android.CmnLibrary.render.TraceRenderer;
import oscilloscope.android.SharedLibrary.BitmapWrapper;
import oscilloscope.android.SharedLibrary.ColorPaint;

/**
 * The signal renderer.
 */
public class OscilloscopeView2 extends SurfaceView implements
        SurfaceHolder.Callback {

    /**
     * The oscilloscope instance
     */
    Oscilloscope scope;

    /**
     * Render thread and cycle counter
     */
    private OscilloscopeDrawThread drawThread = null;
    /**
     * Counts onDraw calls. The counter runs 0 to 10, so updateTraces runs once every eleven
     * frames.
     */
    private int frameCounter = 0;

    /**
     * Trace selected by the current touch gesture
     */
    TraceRenderer selectedTrace = null;

    /**
     * true while a touch gesture is in progress
     */
    private volatile boolean touchActive = false;

    /**
     * The index of the selected channel from the channelOrder array
     */
    private int selectedIndex = -1;

    /**
     * Offset between the center of the dragged handle and the touch point
     */
    private float dragOffset;

    /**
     * The y coordinate of the most recent ACTION_DOWN event
     */
    private float touchStartY = 0f;

    /**
     * Flag indicating whether a channel/trace was moved
     */
    private volatile boolean moved = false;

    /**
     * Used to enable deferred view size initialization
     */
    private int surfaceHeight = -1;

    /**
     * The green paint and the labels paint
     */
    private Paint greenPaint, blackPaint;
    
    /**
     * The rectangular path that the trace labels are rendered in
     */
    private Path tracePath;

    /**
     * Gesture detector that receives every touch event
     */
    private GestureDetector gestureDetector;

    /**
     * Used for centering the channel/trace bitmaps on the center point of the
     * touch events
     */
    private int bitmapHalfHeight;

    /**
     * Text size used for the trace labels
     */
    private float textSize;

    /**
     * Constructor View (layout)
     * 
     * @param context
     * @param attrs
     */
    public OscilloscopeView2(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The cast to Oscilloscope only happens outside the layout editor.
        if (!this.isInEditMode()) {
            scope = (Oscilloscope) context;
        }

        // initialize the paints to be used in the render method
        greenPaint = new Paint();
        blackPaint = new Paint();
        tracePath = new Path();
        greenPaint.setColor(Color.GREEN);
        textSize = scope.state.fontSizePx;
        greenPaint.setTextSize(textSize);
        blackPaint.setTextSize(textSize);
        blackPaint.setColor(Color.BLACK);

        getHolder().addCallback(this);

        // All channel handles are centred using the height of channel 0's first probe bitmap.
        // Every probe bitmap is assumed to have that height.
        bitmapHalfHeight = ((BitmapWrapper) scope.channels[0].probes[0])
                .getBitmap().getHeight() / 2;

        // The detector sees every touch event after onTouchEvent's own handling, and its return
        // value decides whether the event is consumed.
        gestureDetector = new GestureDetector(context,
                new Oscilloscope2GestureListener(this, (byte) 0));
    }

    /**
     * Set the text size for the renderer.
     * 
     * <strong>Note:</strong> takes effect in the next draw cycle, does not
     * invalidate the view hierarchy.
     * 
     * @param textSize
     */
    public final void setTextSize(float textSize) {
        // The new size reaches label widths and trace hit tolerances only when onDraw next
        // measures the labels.
        this.textSize = textSize;
        greenPaint.setTextSize(textSize);
        blackPaint.setTextSize(textSize);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            return;
        }

        // first we reset the background
        canvas.drawColor(Color.BLACK);

        // render user traces
        float position;
        String label;
        double labelWidth; // reused intermediate
        float leftMargin,rightMargin;
        // Only selected traces are drawn. Each frame recomputes hitTolerance from the drawn label,
        // so touch hit testing follows the current text size.
        for (TraceRenderer trace : scope.state.annotations) {
            if (!trace.isSelected()) continue;
            
            position = (float) trace.getPosition();
            label = trace.getLabel();
            labelWidth = blackPaint.measureText(label);
            // The margin is 10 density-independent pixels, e.g. 20 px at density 2.0. The right
            // edge is the label width plus two margins, e.g. a 60 px label gives 100 px.
            leftMargin = scope.displayMetrics.density * 10f;
            
            trace.hitTolerance = labelWidth + leftMargin * 2;
            rightMargin = (float) trace.hitTolerance;

            // if the trace is not positioned inside the render area, force it
            // to the top or bottom
            if (position < 0) {
                position = 0;
            } else if (position > surfaceHeight) {
                position = surfaceHeight;
            }
            // Rewind clears the path but keeps its storage for reuse each frame. The shape has its
            // point at the left edge on the trace line and a box symbolSize tall from leftMargin
            // to rightMargin.
            tracePath.rewind();
            tracePath.moveTo(0, position);
            tracePath.lineTo(leftMargin,
                            (float) (position - trace.symbolSize / 2f));
            tracePath.lineTo(rightMargin,
                            (float) (position - trace.symbolSize / 2f));
            tracePath.lineTo(rightMargin,
                            (float) (position + trace.symbolSize / 2f));
            tracePath.lineTo(leftMargin,
                            (float) (position + trace.symbolSize / 2f));

            canvas.drawPath(tracePath, (Paint)trace.paint);

            // A baseline a quarter symbol below the centre line roughly centres the text in the
            // box. For example, symbolSize 40 puts it 10 px below.
            canvas.drawText(trace.getLabel(),
                            leftMargin,
                            (float) (position + trace.symbolSize / 4f),
                            blackPaint);
        }
        
        // render channel probes in reverse order so the selected channel is on
        // top of all other channels
        synchronized (this) {
            // Walking channelOrder backwards draws index 0 last, so it lies on top. The touch
            // search walks forwards so the same handle wins.
            for (int i = scope.state.channelOrder.length - 1; i >= 0; --i) {
                int channel = scope.state.channelOrder[i];
                if (scope.channels[channel].isSelected()) {

                    // get the center Y of the bitmaps to be rendered
                    position = (float) scope.channels[channel].getPosition();

                    // if this channel bitmap is being dragged then apply the
                    // drag offset so the probe keeps the relative center
                    // position to the touch event
                    if (i == selectedIndex) {
                        position -= dragOffset;
                    }

                    // if the channel probe is not positioned inside the render
                    // area, force it to the top or bottom
                    if (position < 0) {
                        position = 0;
                    } else if (position > surfaceHeight) {
                        position = surfaceHeight;
                    }

                    // render the channel indicator bitmap
                    canvas.drawBitmap(
                                    ((BitmapWrapper) scope.channels[channel].probes[0])
                                            .getBitmap(), 0, position
                                            - bitmapHalfHeight,
                                    (ColorPaint) scope.channels[channel].paint);
                    // render the channel label bitmap
                    canvas.drawBitmap(
                                    ((BitmapWrapper) scope.channels[channel].probes[scope.channels[channel]
                                            .isActive() ? 1 : 2]).getBitmap(),
                                    0, position - bitmapHalfHeight,
                                    (ColorPaint) scope.channels[channel].paint);
                }
            }
        }

        // notify the host activity every ten frames
        if (frameCounter > 9) {
            // This runs on every eleventh frame, not every tenth.
            scope.updateTraces();
            frameCounter = 0;
        } else {
            ++frameCounter;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // retrieve the number of active touch points
        int fingers = event.getPointerCount();
        // getAction is not masked, so pointer-down and pointer-up events carry index bits, match
        // no case and fall to default.
        int action = event.getAction();

        // process specific events
        switch (action) {
        // handle click on the trace handles
        case MotionEvent.ACTION_DOWN:
            // mark the start of a touch gesture
            touchActive = true;

            // reset trace & channel references
            selectedIndex = -1;
            // Clearing here keeps a selection from an earlier gesture from carrying into this one.
            selectedTrace = null;

            // capture the y position of the event
            touchStartY = event.getY();
            // calculate the possible channel/trace drag operations only if one
            // finger is active
            if (fingers == 1) {
                // set the move flag to false so we can detect a move event
                // later
                moved = false;

                // get the active finger position
                float x = event.getX();
                float y = event.getY();
                // see if the event falls on a channel handle first, then on a
                // trace label
                // search inside the channel handles only if the event is near
                // the left area
                if (x > 0 && x < ScaleTables.defaultGainX * 2f) {
                    // find the channel indicator that received the event and
                    // save its index
                    for (int idx = 0; idx < scope.state.channelOrder.length; ++idx) {
                        // On overlap the lowest channelOrder index wins, which matches the handle
                        // drawn on top.
                        if (scope.channels[scope.state.channelOrder[idx]]
                                .isNearOffset(x, y)) {
                            // save the delta between the touch event and the
                            // bitmap center
                            dragOffset = (float) (scope.channels[scope.state.channelOrder[idx]]
                                    .getPosition() - y);
                            // selectedIndex is a position in channelOrder, not a channel number.
                            selectedIndex = idx;
                            break;
                        }
                    }
                }

                // no channel was hit, so look for a selected trace whose label
                // contains the event
                if (selectedIndex == -1) {
                    // Traces are searched last to first because later traces are drawn over
                    // earlier ones.
                    ListIterator<TraceRenderer> liter = scope.state.annotations.listIterator(scope.state.annotations.size());
                    while (liter.hasPrevious()) {
                        TraceRenderer t = liter.previous();
                        // skip the unselected traces
                        if (!t.isSelected()) continue;
                        
                        // check within the trace label
                        if (t.containsPoint(event.getX(), event.getY())) {
                            // ACTION_MOVE sets the position to y + dragOffset, so the label keeps
                            // its offset under the finger. For example, position 200 and touch 210
                            // give -10, and moving to 300 puts it at 290.
                            dragOffset = (float) t.getPosition()
                                    - event.getY();
                            selectedTrace = t;
                            break;
                        }
                    }
                }
            }
            break;

        // all 3 events below finalize the drag operation if one is in progress
        // so we reset all drag operations
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
        case MotionEvent.ACTION_UP:
            // handle selection only if no move event occurs
            if (touchActive && !moved) {
                // handle channel selection on release
                if (-1 != selectedIndex) {
                    // Convert the order index back to a channel number.
                    int selectedChannel = scope.state.channelOrder[selectedIndex];
                    // deselect visual feedback
                    if (selectedChannel >= 0) {
                        scope.channels[selectedChannel].resetCursors();
                        scope.channels[selectedChannel].setHighlighted(false);
                    }

                    // selectChannel takes the order index, while setActiveChannel takes the
                    // channel number.
                    if (scope.channels[selectedChannel].isActive()) {
                        scope.state.selectChannel(selectedIndex);
                        scope.setActiveChannel(selectedChannel);
                    } else if (scope.state.activeChannel == selectedChannel) {
                        scope.setActiveChannel(-1);
                    }
                    
                    playSoundEffect(android.view.SoundEffectConstants.CLICK);
                }
                
                // handle trace menu call on touch release
                if (selectedTrace != null) {
                    // The trace travels as the message object with what 41 and zero arguments.
                    scope.uiHandler.obtainMessage(41, 0, 0, selectedTrace).sendToTarget();
                    playSoundEffect(android.view.SoundEffectConstants.CLICK);
                }

            }

            // reset channel draw state to avoid sticky highlight/drag
            if (selectedIndex != -1)
                scope.channels[scope.state.channelOrder[selectedIndex]]
                        .resetCursors();

            // reset flags
            selectedIndex = -1;
            // dragOffset must be cleared, or the next frame would still shift the selected
            // channel.
            selectedTrace = null;
            touchActive = false;
            dragOffset = 0;

            break;

        // move the selected channel
        case MotionEvent.ACTION_MOVE:
            // set the flag to indicate that we have moved the trace so we
            // don't handle the touch event later
            if ((-1 != selectedIndex || selectedTrace != null)
                    && Math.abs(touchStartY - event.getY()) > 10) {
                // Movement counts only past 10 px from the down point and only with something
                // selected. Once set, it stays set until the next ACTION_DOWN.
                moved = true;
            }

            // this block is processed only in case of a valid trace/channel
            // drag operation
            float y = event.getY();
            // Moves outside (0, height) are ignored, so the handle stays at its last in-range
            // position.
            if (selectedIndex != -1 && y < getHeight() && y > 0) {
                scope.channels[scope.state.channelOrder[selectedIndex]]
                        .scrollTo(y, dragOffset);
            }
            // move the selected trace
            if (selectedTrace != null && y < getHeight() && y > 0) {
                selectedTrace.setPosition(y + dragOffset);
            }

            break;

        default:
            break;
        }

        // flag the display data as changed
        scope.state.isReady = true;

        // pass the event to the gesture detector
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * This method gets called every time the surface layout changes after the
     * initial creation
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        // surfaceHeight is the bound onDraw clamps handles to.
        surfaceHeight = getHeight();
    }

    /**
     * This method gets called when the surface is created. Sets the initial
     * layout width and starts the render thread.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        ViewGroup.LayoutParams sLParams = this.getLayoutParams();

        // here we calculate the initial layout size
        if (surfaceHeight == -1) {
            // This runs only on the first creation. The width shrinks by 1.25 times the height,
            // rounded, plus 1. For example, viewWidth 1280 and height 400 give 1280 - 500 - 1 =
            // 779.
            surfaceHeight = getHeight();

            sLParams.width = scope.state.screenWidth
                    - (int) ((float) surfaceHeight * 1.25f + 0.5f) - 1;

            this.setLayoutParams(sLParams);
        }
        
        // request persistent screen state
        setKeepScreenOn(true);

        // create graphing render thread
        if (drawThread == null) {
            // A thread is created only when none exists. surfaceDestroyed nulls it, so a recreated
            // surface gets a fresh thread.
            drawThread = new OscilloscopeDrawThread(this, this.getHolder(),
                    this);
            // run!
            drawThread.setRunning(true);
            drawThread.start();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // signal the draw thread to stop running and wait until it dies
        drawThread.setRunning(false);
        // The join retries on interrupt, so this method does not return while the thread may still
        // draw to the surface being destroyed.
        boolean retry = true;
        while (retry) {
            try {
                drawThread.join();
                drawThread = null;
                retry = false;
            } catch (InterruptedException e) {
                // retry until the thread has stopped
            }
        }
        
        // request persistent screen state turn off
        setKeepScreenOn(false);
    }
}
