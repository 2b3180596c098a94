package oscilloscope.android.CmnLibrary;

import android.graphics.Path;

/**
 * A drawing path that can make more paths of its own kind: every call of createPath() returns a
 * new, empty path, so each trace buffer and decoder segment owns one.
 */
public abstract class TracePath extends Path
{
	public abstract TracePath createPath();
}
