/*
 * Drives the capture screens as a user would. Shadow sensors supply the accelerometer and compass
 * readings, and DeviceCamera turns the simulated heading into each shot. face sets the heading and
 * feeds matching sensor events to whichever listeners the screen registered, after which a click
 * or automatic capture takes the shot. stitchAndView then follows the result through the stitching
 * screen to the viewer intent. The tests check the saved shots' orientation and count, the geotag
 * carried into the stitched files, the back-press discard and the coverage recorded after
 * stitching.
 */
package com.quarirex.photaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.quarirex.photaf.ui.camera.CameraPreview;
import com.quarirex.photaf.ui.camera.NewPanoramaActivity;
import com.quarirex.photaf.ui.camera.NewPanoramaActivityPortrait;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(AppRunner.class)
public class CaptureTest {
	Application mApp;
	ShadowSensorManager mSensors;
	/**
	 * Each test gets fresh sensor objects, and setUp adds them to the shadow sensor manager so the
	 * screen's registrations can find them.
	 */
	Sensor mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	Sensor mCompass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

	@Before
	public void setUp() {
		mApp = AppHost.device();
		mSensors = shadowOf((SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE));
		mSensors.addSensor(mAccelerometer);
		mSensors.addSensor(mCompass);
		// Declared as a system feature too, so a check for the compass feature through the package
		// manager reports true.
		shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
	}

	/** The phone held upright, its camera facing the heading: gravity and the field it reads. */
	void face(float heading, int readings) {
		// Set first so that any shot taken after these readings is coloured for the same heading
		// the sensors report.
		DeviceCamera.sHeading = heading;
		double a = Math.toRadians(heading);
		// Gravity lies along the device's y axis only, which is how the phone reads when held
		// upright.
		float[] gravity = { 0, 9.81f, 0 };
		// The horizontal part of the field turns with the heading while y stays at -40: heading 0
		// gives (0, -40, -20) and heading 90 gives (-20, -40, 0).
		float[] field = { (float) (-20 * Math.sin(a)), -40, (float) (-20 * Math.cos(a)) };
		for (int i = 0; i < readings; i++) {
			// Only listeners registered for a sensor get its event, and each event gets its own
			// cloned array, so no two events share one values array.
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

	/**
	 * Needs an AlertDialog to have been shown; idling the main looper afterwards runs whatever the
	 * click posted, such as a started activity or a further dialog.
	 */
	static void clickLatestDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses Stitch and follows the stitching screen, naming unchanged, to the viewer's start. */
	static Intent stitchAndView(NewPanoramaActivity capture) {
		capture.findViewById(R.id.ButtonStitchPicture).performClick();
		Intent stitching = shadowOf(capture).getNextStartedActivity();
		assertEquals(StitchPanoramaActivity.class.getName(), stitching.getComponent().getClassName());
		StitchPanoramaActivity stitch = AppHost.start(StitchPanoramaActivity.class, stitching);
		Intent[] next = new Intent[1];
		// The stitching screen either goes straight on to the viewer or first shows a dialog; the
		// one-element array lets the lambda hand the started intent back out.
		AppHost.runUntil(() -> (next[0] = shadowOf(stitch).getNextStartedActivity()) != null
				|| (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		// No intent means the dialog came first, so its positive button is pressed and the test
		// then waits for the next started activity.
		if (next[0] == null) {
			clickLatestDialog(AlertDialog.BUTTON_POSITIVE); // keeps the name
			next[0] = AppHost.waitForStartedActivity(stitch);
		}
		assertEquals(ViewPanoramaActivity.class.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	static NewPanoramaActivity manualCapture(Class<? extends NewPanoramaActivity> screen, String folder) {
		// Manual mode is written before the screen starts, so the take-picture button is visible
		// on creation, as the assertion below requires.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("manual_mode", true).commit();
		// Action 1 with FileName names the folder the shots are saved under.
		Intent intent = new Intent().putExtra("Action", 1).putExtra("FileName", folder);
		NewPanoramaActivity capture = AppHost.start(screen, intent);
		assertEquals(View.VISIBLE, capture.findViewById(R.id.ButtonTakePicture).getVisibility());
		return capture;
	}

	@Test
	public void portraitShotsAreUprightAndTheGeotagGoesWithThePanorama() throws Exception {
		AppHost.stitchingService();
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("geotagging", true).commit();
		LocationManager locations = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		NewPanoramaActivity capture = manualCapture(NewPanoramaActivityPortrait.class, "upright");
		clickLatestDialog(AlertDialog.BUTTON_POSITIVE); // geotagging warning
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.5);
		fix.setLongitude(-2.25);
		// The fix is delivered once the main looper idles, before any shot is taken, so the
		// capture has a location to attach.
		shadowOf(locations).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		face(0, 100);
		capture.findViewById(R.id.ButtonTakePicture).performClick();
		face(40, 100);
		capture.findViewById(R.id.ButtonTakePicture).performClick();

		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(PhotoStorage.getFilePathByIndex("upright", 0), bounds);
		// A 320 by 240 frame is saved as 240 by 320, so the upright shot is stored turned a
		// quarter turn.
		assertEquals(DeviceCamera.HEIGHT, bounds.outWidth);
		assertEquals(DeviceCamera.WIDTH, bounds.outHeight);

		stitchAndView(capture);
		JSONObject config = new JSONObject(new String(Files.readAllBytes(new File(PhotoStorage.getStitchedConfigFilePath("upright")).toPath())));
		assertEquals(48.5, config.getDouble("m_Latitude"), 1e-9);
		assertEquals(-2.25, config.getDouble("m_Longitude"), 1e-9);
		float[] latLong = new float[2];
		// EXIF keeps coordinates as rational degrees, minutes and seconds, so this check uses a
		// looser 1e-4 tolerance than the JSON one.
		assertTrue(new ExifInterface(PhotoStorage.getStitchedFilePathHd("upright")).getLatLong(latLong));
		assertEquals(48.5, latLong[0], 1e-4);
		assertEquals(-2.25, latLong[1], 1e-4);
	}

	@Test
	public void backWithShotsAsksAndNoDeletesTheFolder() {
		AppHost.stitchingService();
		NewPanoramaActivity capture = manualCapture(NewPanoramaActivity.class, "dropped");
		face(0, 50);
		capture.findViewById(R.id.ButtonTakePicture).performClick();
		assertTrue(new File(PhotoStorage.getFilePathByIndex("dropped", 0)).exists());
		// With one shot on disk, back asks before leaving; the negative answer removes the whole
		// folder and closes the screen.
		capture.onBackPressed();
		clickLatestDialog(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(new File(PhotoStorage.getPhotosPath(), "dropped").exists());
		assertTrue(capture.isFinishing());
	}

	@Test
	public void threeShotsStitchIntoAPanoramaThatOpensInTheViewer() throws Exception {
		AppHost.stitchingService();
		Intent intent = new Intent(mApp, NewPanoramaActivity.class).putExtra("Action", 1).putExtra("FileName", "pano");
		NewPanoramaActivity capture = AppHost.start(NewPanoramaActivity.class, intent);
		// Readings come before the mode dialog is answered, so the sensors already hold heading 0
		// when auto mode starts.
		face(0, 100);
		clickLatestDialog(AlertDialog.BUTTON_POSITIVE); // auto mode
		// Sweeps from 0 to 84 degrees in 2-degree steps with 15 readings each, so automatic
		// capture fires as the heading moves; three shots are expected.
		for (int heading = 0; heading <= 84; heading += 2) {
			face(heading, 15);
		}
		CameraPreview preview = capture.findViewById(R.id.CameraPreview);
		assertEquals(3, preview.getNumberOfImages());
		for (int i = 0; i < 3; i++) {
			assertTrue(new File(PhotoStorage.getFilePathByIndex("pano", i)).exists());
		}

		Intent view = stitchAndView(capture);
		assertEquals("pano", view.getStringExtra("FileName"));

		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(PhotoStorage.getStitchedFilePathHd("pano"), bounds);
		// A stitched panorama wider than one 320-pixel frame shows that more than one shot was
		// joined.
		assertTrue(bounds.outWidth > DeviceCamera.WIDTH);
		JSONObject config = new JSONObject(new String(Files.readAllBytes(new File(PhotoStorage.getStitchedConfigFilePath("pano")).toPath())));
		assertTrue(config.getBoolean("m_IsStitched"));
		double coverage = config.getDouble("m_PanoramaCoverage");
		// The bounds assume a 60-degree view angle with each new shot 36 to 48 degrees on (60% to
		// 80% of the view). Three shots then cover 60 + 2 × 36 = 132 to 60 + 2 × 48 = 156 degrees,
		// widened by 5 either way to 127 to 161.
		assertTrue("coverage " + coverage, coverage > 60 + 2 * 36 - 5 && coverage < 60 + 2 * 48 + 5);
		// Starting the viewer on the returned intent checks that it opens without throwing.
		AppHost.start(ViewPanoramaActivity.class, view);
	}
}
