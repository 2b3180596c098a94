/*
 * Draws a horizontal marker: onChanged writes position into every y coordinate of points, and
 * onTouch hits within defaultGainY of that line, in a band at the left edge. baseOffset is kept
 * relative to position and sign, and setLevel places the line at the requested level minus
 * baseOffset.
 */
package oscilloscope.android.CmnLibrary;

public final class OffsetTrace extends WaveTrace {
    private ChannelListener savedRef;
    private double baseOffset = 0.0d;

    public OffsetTrace(Pen pen, Probe[] probes) {
        super(pen, probes, null);
        if (this.paint != null) {
            this.paint.setColor(-65536);
        }
        this.visible = false;
    }

    @Override
    protected final void onChanged(boolean valChanged) {
        for (int i = 1; i < this.points.length; i += 2) {
            this.points[i] = (float) this.position;
        }
    }

    public final void setPoints(float[] point_array) {
        this.points = point_array;
    }

    @Override
    public final boolean onTouch(float fx, float fy) {
        if (!this.enabled) {
            return false;
        }
        // The left band is fx under twice defaultGainX, and only a selected, enabled marker can be
        // hit.
        return this.selected && fy - ScaleTables.defaultGainY < this.position && fy + ScaleTables.defaultGainY > this.position && fx < 2.0f * ScaleTables.defaultGainX;
    }

    public final void setScale(int new_sign) {
        // For signs of 1 and -1 this leaves getScaledOffset unchanged: baseOffset 5 with sign -1
        // gives -5, and after setScale(1) baseOffset is -5, which still gives -5.
        this.baseOffset = (this.baseOffset * this.sign) * new_sign;
        this.sign = new_sign;
    }

    public final void shift(double delta) {
        setPosition(this.position + delta);
    }

    public final double getScaledOffset() {
        return this.baseOffset * this.sign;
    }

    public final void setLevel(double position, boolean active) {
        // When not active, the listener is cleared for the setPosition call and restored
        // afterwards, so only active changes reach it.
        this.savedRef = this.listener;
        if (!active) {
            this.listener = null;
        }
        setPosition(position - this.baseOffset);
        this.listener = this.savedRef;
    }

    public final void setBaseOffset(double value) {
        this.baseOffset = value - this.position;
    }

    public final void setLevelValue(double vlevel) {
        this.baseOffset = this.sign * vlevel;
    }
}
