/*
 * Tests stitching from three ends: the viewer's restitch path, the stitching service's queue and
 * the stitching screen's rename dialog. shots writes three single-hue frames plus an unstitched
 * configuration into a folder, and job turns such a folder into a configuration for the queue.
 * Restitch checks the joined image's size and blend, the carried-over configuration values and the
 * shot count handed on. The queue test checks that each job keeps its own notification, and the
 * last test keeps the rename dialog alive across a pause and a service disconnect.
 */
package com.quarirex.photaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.TextView;

import com.quarirex.photaf.stitching.StitchConfiguration;
import com.quarirex.photaf.stitching.StitchingService;
import com.quarirex.photaf.ui.stitching.StitchPanoramaActivity;
import com.quarirex.photaf.ui.viewer.ViewPanoramaActivity;
import com.quarirex.photaf.utils.PhotoStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import obg1.PhotafPro.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppRunner.class)
public class StitchTest {
	/**
	 * These hues are red, green and blue, so each shot's place in the joined image can be told by
	 * colour.
	 */
	static final float[] HUES = { 0, 120, 240 };

	/** Shots of a folder as capture leaves them, with the configuration of the unstitched shots. */
	static void shots(String folder) throws Exception {
		for (int i = 0; i < HUES.length; i++) {
			try (FileOutputStream out = new FileOutputStream(PhotoStorage.getFilePathByIndex(folder, i))) {
				out.write(DeviceCamera.frame(HUES[i]));
			}
		}
		StitchConfiguration configuration = new StitchConfiguration();
		// Angle 10 and coverage 150 are read back after restitching to show that they carry over.
		configuration.m_Angle = 10;
		configuration.m_PanoramaCoverage = 150;
		configuration.m_IsStitched = false;
		StitchingService.saveToJsonObject(PhotoStorage.getStitchedConfigFilePath(folder), configuration);
	}

	static int hue(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		return Math.round(hsv[0]);
	}

	@Test
	public void viewerRestitchJoinsTheShotsWithThirtyPercentOverlaps() throws Exception {
		AppHost.device();
		AppHost.stitchingService();
		shots("given");
		Intent view = new Intent().putExtra("Action", 2).putExtra("FileName", "given");
		ViewPanoramaActivity viewer = AppHost.start(ViewPanoramaActivity.class, view);
		AppHost.surface(viewer);
		// Menu item 2 is Stitch; the restitch intent carries the shot count, 3 here.
		shadowOf(viewer).clickMenuItem(2); // Stitch
		Intent stitching = shadowOf(viewer).getNextStartedActivity();
		assertTrue(stitching.getBooleanExtra("restitch", false));
		assertEquals(3, stitching.getIntExtra("m_CurrentBitmapIndex", 0));
		StitchPanoramaActivity stitch = AppHost.start(StitchPanoramaActivity.class, stitching);
		Intent next = AppHost.waitForStartedActivity(stitch);
		assertEquals(ViewPanoramaActivity.class.getName(), next.getComponent().getClassName());

		Bitmap panorama = BitmapFactory.decodeFile(PhotoStorage.getStitchedFilePathHd("given"));
		// (int) (320 × 0.3f) gives 96, so three shots joined with two overlaps make 3 × 320 − 2 ×
		// 96 = 768 pixels.
		int overlap = (int) (DeviceCamera.WIDTH * 0.3f);
		assertEquals(3 * DeviceCamera.WIDTH - 2 * overlap, panorama.getWidth());
		assertEquals(DeviceCamera.HEIGHT, panorama.getHeight());
		int y = DeviceCamera.HEIGHT / 2;
		assertEquals(0, hue(panorama.getPixel(10, y)), 3);
		assertEquals(240, hue(panorama.getPixel(panorama.getWidth() - 10, y)), 3);
		// Halfway through the first overlap the two shots are mixed evenly.
		int middle = panorama.getPixel(DeviceCamera.WIDTH - overlap / 2, y);
		// The middle of the first overlap is at x = 320 − 48 = 272. Its red is compared, within
		// 12, with half of each neighbour's red, sampled at x = 10 in the first shot and x = 340
		// in the second.
		assertEquals(Color.red(panorama.getPixel(10, y)) / 2 + Color.red(panorama.getPixel(DeviceCamera.WIDTH + 20, y)) / 2, Color.red(middle), 12);

		JSONObject config = new JSONObject(new String(Files.readAllBytes(new File(PhotoStorage.getStitchedConfigFilePath("given")).toPath())));
		assertTrue(config.getBoolean("m_IsStitched"));
		assertEquals(150, config.getDouble("m_PanoramaCoverage"), 0.01);
		assertEquals(10, config.getDouble("m_Angle"), 0.01);
		// No latitude was in the saved configuration, so none is written.
		assertFalse(config.has("m_Latitude"));
	}

	@Test
	public void viewerRestitchPassesAllSixteenShotsAtTheLookupCap() throws Exception {
		AppHost.device();
		shots("sixteen");
		// Shots 3 to 15 are copies of shot 0, giving sixteen files, and the intent must carry all
		// sixteen.
		for (int i = HUES.length; i < 16; i++) {
			Files.copy(new File(PhotoStorage.getFilePathByIndex("sixteen", 0)).toPath(), new File(PhotoStorage.getFilePathByIndex("sixteen", i)).toPath());
		}
		ViewPanoramaActivity viewer = AppHost.start(ViewPanoramaActivity.class, new Intent().putExtra("Action", 2).putExtra("FileName", "sixteen"));
		AppHost.surface(viewer);
		shadowOf(viewer).clickMenuItem(2); // Stitch
		assertEquals(16, shadowOf(viewer).getNextStartedActivity().getIntExtra("m_CurrentBitmapIndex", 0));
	}

	static StitchConfiguration job(String folder) throws Exception {
		shots(folder);
		StitchConfiguration configuration = new StitchConfiguration();
		configuration.m_FolderName = folder;
		// The job gives the three shots as its bitmap count; it is handed straight to the queue,
		// not saved.
		configuration.m_CurrentBitmapIndex = HUES.length;
		configuration.m_PanoramaCoverage = 150;
		return configuration;
	}

	static String extra(Notification notification, String key) {
		// Reads an extra from the intent inside the notification's pending intent.
		return shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(key);
	}

	@Test
	public void queuedJobsEachKeepTheirOwnNotificationsAndCompletionNotices() throws Exception {
		AppHost.device();
		StitchingService service = AppHost.stitchingService();
		NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		StitchConfiguration first = job("first");
		StitchConfiguration second = job("second");
		synchronized (service) { // the worker takes neither job yet
			service.addToQueue(first, null);
			service.addToQueue(second, null);
			// Before work starts, the second job's notification already exists and carries its
			// folder under m_FolderName.
			assertEquals("second", extra(shadowOf(notifications).getNotification(second.m_Id), "m_FolderName"));
		}
		// After the worker runs, each job's notification, looked up by that job's own m_Id,
		// carries its folder under FileName.
		assertTrue(AppHost.runUntil(() -> service.isIdle() && shadowOf(notifications).size() == 2));
		assertEquals("first", extra(shadowOf(notifications).getNotification(first.m_Id), "FileName"));
		assertEquals("second", extra(shadowOf(notifications).getNotification(second.m_Id), "FileName"));
	}

	@Test
	public void renameDialogOutlastsLeavingTheScreenAndAServiceDisconnect() throws Exception {
		AppHost.device();
		AppHost.stitchingService();
		shots("unnamed");
		Intent intent = new Intent().putExtra("m_FolderName", "unnamed").putExtra("m_CurrentBitmapIndex", HUES.length)
				.putExtra("m_PanoramaCoverage", 150f);
		ActivityController<StitchPanoramaActivity> controller = Robolectric.buildActivity(StitchPanoramaActivity.class, intent).setup();
		StitchPanoramaActivity stitch = controller.get();
		// The screen asks for a name once stitching is set up.
		assertTrue(AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();

		// A pause and resume must neither move on to the viewer nor close the dialog.
		controller.pause().resume();
		assertEquals(null, shadowOf(stitch).getNextStartedActivity());
		assertTrue(rename.isShowing());

		// The service connection the screen bound is disconnected by hand, as if the service had
		// dropped.
		ServiceConnection connection = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0);
		connection.onServiceDisconnected(new ComponentName(stitch, StitchingService.class));
		((TextView) rename.findViewById(R.id.EditTextFileName)).setText("named");
		CaptureTest.clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		// The name typed after the disconnect still reaches the viewer and names the HD file.
		assertEquals("named", shadowOf(stitch).getNextStartedActivity().getStringExtra("FileName"));
		assertTrue(new File(PhotoStorage.getStitchedFilePathHd("named")).exists());
	}
}
