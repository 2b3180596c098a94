/*
 * Holds a cursor arrow for a WaveformTrace as x,y pairs and draws it into the owner's shared path.
 * basePoints is the resting shape and points is the working copy that setPoint moves. buildPath
 * rewinds and reuses the owner's path, so whatever that path held before is lost.
 */
package oscilloscope.android.CmnLibrary;

final class LinePath {
    public float[] basePoints;
    private WaveformTrace owner;
    private float[] points;
    public int index;

    public LinePath(WaveformTrace aTrace, int direction) {
        this.owner = aTrace;
        this.index = direction;
        this.points = new float[12];
    }

    public final void setPoint(int index, double value) {
        // An index outside the array is ignored rather than thrown.
        if (index >= 0 && index < this.points.length) {
            this.points[index] = (float) value;
        }
    }

    /**
     * The array takes the input's length, so no old tail is left behind.
     */
    public final void setPoints(float[] point_array) {
        if (this.points.length != point_array.length) {
            this.points = new float[point_array.length];
        }
        System.arraycopy(point_array, 0, this.points, 0, point_array.length);
    }

    public final float[] getPoints() {
        // Overwrites the owner's cachedLength, which onChanged had set for the waveform's own
        // points.
        this.owner.cachedLength = this.points.length;
        return this.points;
    }

    public final TracePath buildPath() {
        this.owner.path.rewind();
        for (int i = 0; i < this.points.length; i += 2) {
            if (i == 0) {
                this.owner.path.moveTo(this.points[i], this.points[i + 1]);
            } else {
                this.owner.path.lineTo(this.points[i], this.points[i + 1]);
            }
        }
        return this.owner.path;
    }
}
