package oscilloscope.android.CmnLibrary;

import android.graphics.Paint;

/**
 * A paint that also hands out one pen per decoder annotation class: base() for the decoder's own
 * colour, first() to tenth() for annotation classes 1 to 10 (see SignalDecoder.onEvent).
 */
public abstract class Pen extends Paint
{
	private final Pen[] derived = new Pen[11];

	/** A new pen of the same kind for annotation class index (0 = base). */
	protected abstract Pen derive(int index);

	private Pen pen(int index)
	{
		if (derived[index] == null)
			derived[index] = derive(index);
		return derived[index];
	}

	public final Pen base() { return pen(0); }
	public final Pen first() { return pen(1); }
	public final Pen second() { return pen(2); }
	public final Pen third() { return pen(3); }
	public final Pen fourth() { return pen(4); }
	public final Pen fifth() { return pen(5); }
	public final Pen sixth() { return pen(6); }
	public final Pen seventh() { return pen(7); }
	public final Pen eighth() { return pen(8); }
	public final Pen ninth() { return pen(9); }
	public final Pen tenth() { return pen(10); }
}
