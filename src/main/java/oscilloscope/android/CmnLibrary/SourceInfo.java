package oscilloscope.android.CmnLibrary;

/**
 * A channel's labels as drawn: its pen, the horizontal label (time or frequency a division) and
 * the vertical one (volts a division or dB). Every field stays null until assigned.
 */
public final class SourceInfo
{
    public Pen paint;

    public String horizontalLabel, verticalLabel;
}
