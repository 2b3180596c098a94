package oscilloscope.android.CmnLibrary;

public final class ScopeException extends Exception
{
}// end of class ScopeException
