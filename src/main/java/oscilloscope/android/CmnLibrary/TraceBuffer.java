package oscilloscope.android.CmnLibrary;

final class TraceBuffer {
    public float lastScale;
    public boolean interleaved;
    private WaveformTrace owner;
    public boolean ready;
    public float[] points;
    public TracePath path;
    public short[] samples;
    public double offset;
    public int sampleCount;

    public TraceBuffer(WaveformTrace owner, TracePath path) {
        this.owner = owner;
        this.samples = null;
        this.sampleCount = 0;
        this.points = null;
        this.path = path;
    }

    /**
     * Mirrors configureTimebase for a stored capture: 250 steps in modes 6 and 7, otherwise
     * sampleCount, halved when interleaved. A slot never filled (lastScale 0) keeps its offset.
     */
    public final void rescale() {
        float divisor = (owner.timebaseMode != 6 && owner.timebaseMode != 7) ? (float) sampleCount / (interleaved ? 2 : 1) : 250.0f;
        float newScale = (float) owner.scaleFrom / divisor;
        if (this.lastScale != 0)
            this.offset = (this.offset * newScale) / this.lastScale;
        this.lastScale = newScale;
    }
}
