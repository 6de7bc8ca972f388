/*
 * Reads the current display rotation and gives access to the sensor service, both taken from the
 * context given at construction.
 */
package com.quarirex.photaf.ui.viewer;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.WindowManager;

public class OrientationUtil
{

	WindowManager mWindowMgr;
	SensorManager mSensorManager;

	public OrientationUtil(Context a_Context)
	{
		this.mWindowMgr = ((WindowManager) a_Context.getSystemService(Context.WINDOW_SERVICE));

		mSensorManager = (SensorManager) a_Context.getSystemService(Context.SENSOR_SERVICE);
	}

	public SensorManager getSensorManager()
	{
		return mSensorManager;
	}

	public int getRotation()
	{
		// Display.getRotation exists from API level 8; older platforms only offer getOrientation.
		if (Build.VERSION.SDK_INT >= 8)
		{
			return mWindowMgr.getDefaultDisplay().getRotation();
		}
		else
		{
			return mWindowMgr.getDefaultDisplay().getOrientation();
		}
	}

}
