package oscilloscope.android.CmnLibrary;

import android.graphics.Path;

/**
 * A drawing path that can make more paths of its own kind: every call of createPath() or
 * getContext() returns a new, empty path, so each trace buffer and decoder segment owns one.
 */
public abstract class Context2 extends Path
{
	public abstract Context2 createPath();

	public final Context2 getContext()
	{
		return createPath();
	}
}
