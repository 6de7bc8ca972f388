/*
 * Replaces the camera so each picture is a 320 by 240 JPEG of a single colour whose hue follows
 * the static heading. It also gives the camera parameters fixed view angles, picture sizes, and
 * flash, white-balance and exposure settings.
 */
package com.quarirex.photaf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's camera: a shot is a JPEG of the scene in the direction the compass reads.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
	public static final int WIDTH = 320;
	public static final int HEIGHT = 240;
	/**
	 * Volatile because the test writes it and the picture may be taken on another thread.
	 */
	public static volatile float sHeading = 0;

	@RealObject
	Camera mCamera;

	public static byte[] frame(float heading) {
		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		// The hue is the heading modulo 360 (for example, 400 gives 40), at saturation 0.8 and
		// value 0.9.
		new Canvas(bitmap).drawColor(Color.HSVToColor(new float[] { heading % 360, 0.8f, 0.9f }));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		// Filled in only while the horizontal view angle is missing, so values already present are
		// kept.
		if (parameters.get("horizontal-view-angle") == null) {
			String[][] device = { { "horizontal-view-angle", "60" }, { "vertical-view-angle", "45" },
					{ "picture-size-values", "2592x1944,2048x1536,1600x1200,1280x960,640x480" },
					{ "flash-mode-values", "off,auto,on" }, { "flash-mode", "off" },
					{ "whitebalance-values", "auto,daylight,cloudy-daylight" }, { "whitebalance", "auto" },
					{ "exposure-compensation", "0" }, { "min-exposure-compensation", "-2" },
					{ "max-exposure-compensation", "2" } };
			for (String[] value : device) {
				parameters.set(value[0], value[1]);
			}
		}
		return parameters;
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if (shutter != null) {
			shutter.onShutter();
		}
		if (jpeg != null) {
			jpeg.onPictureTaken(frame(sHeading), mCamera);
		}
	}
}
