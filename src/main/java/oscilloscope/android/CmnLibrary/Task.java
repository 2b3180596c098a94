/*
 * Abstract unit of work identified by an index. It receives its AcquisitionThread through attach,
 * and subclasses supply begin, execute and finish.
 */
package oscilloscope.android.CmnLibrary;

public abstract class Task
{
	protected AcquisitionThread thread;

	public abstract void execute() throws ScopeException;

	public int index;

	public Task(int index)
	{
		super();
		this.index = index;
	}

	public abstract void begin();

	public abstract void finish();

	public void attach(AcquisitionThread thread)
	{
		this.thread = thread;
	}
}
