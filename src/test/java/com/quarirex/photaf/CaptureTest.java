package com.quarirex.photaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;

import com.quarirex.photaf.ui.camera.CameraPreview;
import com.quarirex.photaf.ui.camera.NewPanoramaActivity;
import com.quarirex.photaf.ui.stitching.StitchPanoramaActivity;
import com.quarirex.photaf.ui.viewer.ViewPanoramaActivity;
import com.quarirex.photaf.utils.PhotoStorage;

import java.io.File;
import java.nio.file.Files;

import obg1.PhotafPro.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(AppRunner.class)
public class CaptureTest {
	Application mApp;
	ShadowSensorManager mSensors;
	Sensor mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	Sensor mCompass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

	@Before
	public void setUp() {
		mApp = AppHost.device();
		mSensors = shadowOf((SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE));
		mSensors.addSensor(mAccelerometer);
		mSensors.addSensor(mCompass);
		shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
	}

	/** The phone held upright, its camera facing the heading: gravity and the field it reads. */
	void face(float heading, int readings) {
		DeviceCamera.sHeading = heading;
		double a = Math.toRadians(heading);
		float[] gravity = { 0, 9.81f, 0 };
		float[] field = { (float) (-20 * Math.sin(a)), -40, (float) (-20 * Math.cos(a)) };
		for (int i = 0; i < readings; i++) {
			for (SensorEventListener listener : mSensors.getListeners()) {
				if (mSensors.hasListener(listener, mAccelerometer)) {
					listener.onSensorChanged(SensorEventBuilder.newBuilder(mAccelerometer, gravity.clone()).build());
				}
				if (mSensors.hasListener(listener, mCompass)) {
					listener.onSensorChanged(SensorEventBuilder.newBuilder(mCompass, field.clone()).build());
				}
			}
		}
	}

	static void clickLatestDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void threeShotsStitchIntoAPanoramaThatOpensInTheViewer() throws Exception {
		AppHost.stitchingService();
		Intent intent = new Intent(mApp, NewPanoramaActivity.class).putExtra("Action", 1).putExtra("FileName", "pano");
		NewPanoramaActivity capture = AppHost.start(NewPanoramaActivity.class, intent);
		face(0, 100);
		clickLatestDialog(AlertDialog.BUTTON_POSITIVE); // auto mode
		for (int heading = 0; heading <= 84; heading += 2) {
			face(heading, 15);
		}
		CameraPreview preview = capture.findViewById(R.id.CameraPreview);
		assertEquals(3, preview.getNumberOfImages());
		for (int i = 0; i < 3; i++) {
			assertTrue(new File(PhotoStorage.getFilePathByIndex("pano", i)).exists());
		}

		capture.findViewById(R.id.ButtonStitchPicture).performClick();
		Intent stitching = shadowOf(capture).getNextStartedActivity();
		assertEquals(StitchPanoramaActivity.class.getName(), stitching.getComponent().getClassName());
		StitchPanoramaActivity stitch = AppHost.start(StitchPanoramaActivity.class, stitching);
		Intent[] next = new Intent[1];
		AppHost.runUntil(() -> (next[0] = shadowOf(stitch).getNextStartedActivity()) != null
				|| (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		if (next[0] == null) {
			clickLatestDialog(AlertDialog.BUTTON_POSITIVE); // keeps the name
			next[0] = AppHost.waitForStartedActivity(stitch);
		}
		assertNotNull(next[0]);
		assertEquals(ViewPanoramaActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals("pano", next[0].getStringExtra("FileName"));

		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(PhotoStorage.getStitchedFilePathHd("pano"), bounds);
		assertTrue(bounds.outWidth > DeviceCamera.WIDTH);
		JSONObject config = new JSONObject(new String(Files.readAllBytes(new File(PhotoStorage.getStitchedConfigFilePath("pano")).toPath())));
		assertTrue(config.getBoolean("m_IsStitched"));
		double coverage = config.getDouble("m_PanoramaCoverage");
		assertTrue("coverage " + coverage, coverage > 60 + 2 * 36 - 5 && coverage < 60 + 2 * 48 + 5);
		AppHost.start(ViewPanoramaActivity.class, next[0]);
	}
}
