package oscilloscope.android.CmnLibrary;

/**
 * Plain holder; every field stays null until assigned.
 */
public final class SourceInfo
{
    public Pen source;

    public String path, name;
}
