/*
 * Maps a small integer id to one of the seven decoder classes in the decoders2 package, builds an
 * instance through its public no-argument constructor, and reads a display name from its public
 * static DECODER_NAME field. The id lookup is shared by creation and naming, so an id that has no
 * class fails in both. Instances only bundle a decoder with a name, a label and an int array.
 */
package oscilloscope.android.CmnLibrary;

import java.lang.reflect.Field;

import oscilloscope.android.CmnLibrary.decoders2.CanDecoder;
import oscilloscope.android.CmnLibrary.decoders2.GuessBitrateDecoder;
import oscilloscope.android.CmnLibrary.decoders2.I2cDecoder;
import oscilloscope.android.CmnLibrary.decoders2.NecDecoder;
import oscilloscope.android.CmnLibrary.decoders2.OneWireDecoder;
import oscilloscope.android.CmnLibrary.decoders2.SpiDecoder;
import oscilloscope.android.CmnLibrary.decoders2.UartDecoder;

public class DecoderConfig
{
    private SignalDecoder decoder;	
    private String name = "";
    private String label = "";
    int[] values;

    public DecoderConfig(SignalDecoder decoder, String name, String label, int[] values)
    {
    this.decoder = decoder;
    this.name = name;
    this.label = label;
    this.values = values;
    }
    
    /**
     * Fails in two ways: an unknown id throws "Decoder Not Found", and any reflection failure
     * while constructing throws a new Exception whose message is the decoder's name plus " - not
     * created".
     */
    public static SignalDecoder createDecoder(int id) throws Exception
    	{
    	String str= "Decoder Not Found";
    	SignalDecoder decoder= null;
    	
    	Class clazz = findDecoderClass(id);
    	if (clazz==null)
    		throw new Exception(str);
    	try 
        {
        decoder= (SignalDecoder)clazz.getConstructor().newInstance();
        }// create decoder instance
		catch (Exception exception) {throw new Exception(getDecoderName( id) + " - not created");}
    	
    	return decoder;
    	}// end of createDecoder
    
   /**
    * Returns "Decoder not found" for an unknown id and "No name" when the field is missing, not
    * public, not static or not a String, because each of those failures is caught below; otherwise
    * it returns the field's value.
    */
   public static String getDecoderName(int nm)
    {
    String str= "Decoder not found";
    Class clazz = findDecoderClass(nm);
    if (clazz!= null)
    	{
    	str= "No name";
    	try 
    		{Field fld= clazz.getField("DECODER_NAME");
    		str= (String)fld.get(null);}// read static field of the decoder    	
    	catch (Exception exception) {;}
    	}// end of if class
    return str;
    }// end of getDecoderName
    
    /**
     * Only ids 0 to 6 have a class; any other id, including a negative one, returns null.
     */
    private static Class<? extends SignalDecoder> findDecoderClass(int iCoder)
    {
    Class clazz = null; // not found
    
    switch (iCoder)
    	{
    	case 0:	clazz = SpiDecoder.class;	break;
    	case 1:	clazz = I2cDecoder.class;	break;
    	case 2:	clazz = GuessBitrateDecoder.class;	break;
    	case 3:	clazz = UartDecoder.class;	break;
    	case 4:	clazz = OneWireDecoder.class;	break;
    	case 5:	clazz = NecDecoder.class;	break;
    	case 6:	clazz = CanDecoder.class;	break;
    	}// end of switch by coder
    return clazz;
    }// end of find class of a decoder



}// end of class DecoderConfig
