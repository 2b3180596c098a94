package oscilloscope.android.CmnLibrary;

/**
 Wrapper class for segment parameters.
 **/
public final class Segment
{
public short type;
public int offset;
public int length;


public Segment(short type, int offset, int length)
{
this.type = type;
this.offset = offset;
this.length = length;
}


}// end of class Segment
