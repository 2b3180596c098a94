/*
 * Groups a SignalDecoder reference with a status code and string arguments, where the status code
 * and arguments are public and can be changed.
 */
package oscilloscope.android.CmnLibrary;

public final class Response
{
private SignalDecoder device;	
public int status;
public String[] args;

public Response(SignalDecoder device, int status, String[] args)
{
this.device = device;
this.status = status;
this.args = args;
}


}// end of class Response
