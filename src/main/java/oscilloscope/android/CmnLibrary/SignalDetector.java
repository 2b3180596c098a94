package oscilloscope.android.CmnLibrary;

/**
Signal detection class.
**/
public final class SignalDetector
{
private long lastUpdate= 0;
boolean active= false;
boolean highLevel= false;
private int level= 0;
float voltage= 0;


public SignalDetector()
{
}


public final void reset()
{
active= false;
highLevel= false;
lastUpdate= 0;
level= 0;
}// end of reset


public final void update(short[] b)
{
float av, trigger;

if ((b[0] == 0xAA)&&(b[1] == 0xAA)) {return;}

av= (float)b[0];
trigger = (float)b[1];
if ((trigger == 0)&&(av > 0))
	{
	active= true;
	voltage= (av * 4f * 0.002f) / 0.003f;
	if (voltage >= 300) {highLevel= false;}
		if (voltage <= 250) {highLevel= true;}
	}
else
	{
	active= false;
	float POTENTIOMETER_DEFAULT= 625f;
	level= (int)(((POTENTIOMETER_DEFAULT + b[1] * 2) * 0.004148f*Calibration.scale - 3.5f) / 0.0057f);
 	}// end of else

lastUpdate = System.currentTimeMillis();
}// end of update


public final boolean isHighLevel() {return highLevel;}
public final boolean isActive() {return active;}

public final int getPercent(){	return (level < 0)? 0 : (level > 100)? 100 : level;}
public final long getElapsedSeconds(){return (System.currentTimeMillis() - lastUpdate) / 1000;}


}// end of class SignalDetector
