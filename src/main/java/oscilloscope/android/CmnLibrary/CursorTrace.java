/*
 * Draws a vertical cursor: onChanged writes offset into every x coordinate of points, so the line
 * follows offset. setRange fixes the right-hand limit that nudge clamps to. setOffset takes effect
 * only while the trace is selected, so nudge and other offset changes do nothing otherwise.
 */
package oscilloscope.android.CmnLibrary;

public final class CursorTrace extends WaveTrace {
    private double maxX;

    public CursorTrace(Pen pen, Probe[] probes) {
        super(pen, probes, null);
        if (this.paint != null) {
            this.paint.setColor(-65536);
        }
        this.visible = false;
    }

    @Override
    public final void setRange(double from, double to) {
        super.setRange(from, to);
        // The limit is nine tenths of from; with from 1000 the cursor stops at 900.
        this.maxX = from - (from / 10.0d);
    }

    @Override
    protected final void onChanged(boolean valChanged) {
        synchronized (this) {
            for (int i = 0; i < this.points.length; i += 2) {
                this.points[i] = (float) this.offset;
            }
        }
    }

    public final void setPoints(float[] point_array) {
        this.points = point_array;
    }

    @Override
    public final boolean onTouch(float fx, float fy) {
        // A touch hits only within defaultGainX of the cursor line and where fy is under twice
        // defaultGainY.
        return this.enabled && this.selected && fx - ScaleTables.defaultGainX < this.offset && fx + ScaleTables.defaultGainX > this.offset && fy < 2.0f * ScaleTables.defaultGainY;
    }

    public final int nudge(float deltaX) {
        float min = (float) (deltaX + this.offset);
        // offset plus deltaX is clamped to the range 0 to maxX, and the result is always 0.
        if (min >= this.maxX) {
            min = (float) this.maxX;
        } else if (min < 0.0f) {
            min = 0.0f;
        }
        setOffset(min);
        return 0;
    }

    public final double centerOffset() {
        return this.offset - (this.scaleFrom / 2.0d);
    }

    @Override
    public final void setOffset(double value) {
        if (isSelected()) {
            super.setOffset(value);
        }
    }
}
