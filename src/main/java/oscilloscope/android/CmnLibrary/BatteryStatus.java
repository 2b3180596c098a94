package oscilloscope.android.CmnLibrary;

/**
The scope's battery, from its two-byte battery reading: charging (with the charge voltage) or
its level.
**/
public final class BatteryStatus
{
private long lastUpdate= 0;
boolean charging= false;
boolean charged= false;
private int percent= 0;
float voltage= 0;


public BatteryStatus()
{
}


public final void reset()
{
charging= false;
charged= false;
lastUpdate= 0;
percent= 0;
}// end of reset


public final void update(short[] b)
{
float charge, reading;

if ((b[0] == 0xAA)&&(b[1] == 0xAA)) {return;}

charge= b[0];
reading = b[1];
if ((reading == 0)&&(charge > 0))
	{
	charging= true;
	voltage= (charge * 4f * 0.002f) / 0.003f;
	if (voltage >= 300) {charged= false;}
		if (voltage <= 250) {charged= true;}
	}
else
	{
	charging= false;
	float POTENTIOMETER_DEFAULT= 625f;
	percent= (int)(((POTENTIOMETER_DEFAULT + b[1] * 2) * 0.004148f*Calibration.scale - 3.5f) / 0.0057f);
 	}// end of else

lastUpdate = System.currentTimeMillis();
}// end of update


public final boolean isCharged() {return charged;}
public final boolean isCharging() {return charging;}

public final int getPercent(){	return (percent < 0)? 0 : (percent > 100)? 100 : percent;}
public final long getElapsedSeconds(){return (System.currentTimeMillis() - lastUpdate) / 1000;}


}// end of class BatteryStatus
