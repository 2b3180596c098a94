package oscilloscope.android.SharedLibrary;

import oscilloscope.android.CmnLibrary.Context2;

/**
 * The app's Context2: an Android Path that makes new, empty paths of its kind.
 */
public class CopyablePath extends Context2 {

	@Override
	public Context2 createPath() {
		return new CopyablePath();
	}
}
