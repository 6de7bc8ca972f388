package com.quarirex.photaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.quarirex.photaf.stitching.StitchConfiguration;
import com.quarirex.photaf.stitching.StitchingService;
import com.quarirex.photaf.ui.stitching.StitchPanoramaActivity;
import com.quarirex.photaf.ui.viewer.ViewPanoramaActivity;
import com.quarirex.photaf.utils.PhotoStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class StitchTest {
	static final float[] HUES = { 0, 120, 240 };

	/** Shots of a folder as capture leaves them, with the configuration of the unstitched shots. */
	static void shots(String folder) throws Exception {
		for (int i = 0; i < HUES.length; i++) {
			try (FileOutputStream out = new FileOutputStream(PhotoStorage.getFilePathByIndex(folder, i))) {
				out.write(DeviceCamera.frame(HUES[i]));
			}
		}
		StitchConfiguration configuration = new StitchConfiguration();
		configuration.m_Angle = 10;
		configuration.m_PanoramaCoverage = 150;
		configuration.m_IsStitched = false;
		StitchingService.saveToJasonObject(PhotoStorage.getStitchedConfigFilePath(folder), configuration);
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
		shadowOf(viewer).clickMenuItem(2); // Stitch
		Intent stitching = shadowOf(viewer).getNextStartedActivity();
		assertTrue(stitching.getBooleanExtra("restitch", false));
		assertEquals(3, stitching.getIntExtra("m_CurrentBitmapIndex", 0));
		StitchPanoramaActivity stitch = AppHost.start(StitchPanoramaActivity.class, stitching);
		Intent next = AppHost.waitForStartedActivity(stitch);
		assertEquals(ViewPanoramaActivity.class.getName(), next.getComponent().getClassName());

		Bitmap panorama = BitmapFactory.decodeFile(PhotoStorage.getStitchedFilePathHd("given"));
		int overlap = (int) (DeviceCamera.WIDTH * 0.3f);
		assertEquals(3 * DeviceCamera.WIDTH - 2 * overlap, panorama.getWidth());
		assertEquals(DeviceCamera.HEIGHT, panorama.getHeight());
		int y = DeviceCamera.HEIGHT / 2;
		assertEquals(0, hue(panorama.getPixel(10, y)), 3);
		assertEquals(240, hue(panorama.getPixel(panorama.getWidth() - 10, y)), 3);
		// Halfway through the first overlap the two shots are mixed evenly.
		int middle = panorama.getPixel(DeviceCamera.WIDTH - overlap / 2, y);
		assertEquals(Color.red(panorama.getPixel(10, y)) / 2 + Color.red(panorama.getPixel(DeviceCamera.WIDTH + 20, y)) / 2, Color.red(middle), 12);

		JSONObject config = new JSONObject(new String(Files.readAllBytes(new File(PhotoStorage.getStitchedConfigFilePath("given")).toPath())));
		assertTrue(config.getBoolean("m_IsStitched"));
		assertEquals(150, config.getDouble("m_PanoramaCoverage"), 0.01);
		assertEquals(10, config.getDouble("m_Angle"), 0.01);
		assertFalse(config.has("m_Latitude"));
	}

	@Test
	public void viewerRestitchPassesAllSixteenShotsAtTheLookupCap() throws Exception {
		AppHost.device();
		shots("sixteen");
		for (int i = HUES.length; i < 16; i++) {
			Files.copy(new File(PhotoStorage.getFilePathByIndex("sixteen", 0)).toPath(), new File(PhotoStorage.getFilePathByIndex("sixteen", i)).toPath());
		}
		ViewPanoramaActivity viewer = AppHost.start(ViewPanoramaActivity.class, new Intent().putExtra("Action", 2).putExtra("FileName", "sixteen"));
		AppHost.surface(viewer);
		shadowOf(viewer).clickMenuItem(2); // Stitch
		assertEquals(16, shadowOf(viewer).getNextStartedActivity().getIntExtra("m_CurrentBitmapIndex", 0));
	}
}
