/*
 * Lets shared trace code create more paths of this Path subclass through createPath, without
 * naming the subclass.
 */
package oscilloscope.android.SharedLibrary;

import oscilloscope.android.CmnLibrary.TracePath;

/**
 * The app's TracePath: an Android Path that makes new, empty paths of its kind.
 */
public class CopyablePath extends TracePath {

	@Override
	public TracePath createPath() {
		return new CopyablePath();
	}
}
