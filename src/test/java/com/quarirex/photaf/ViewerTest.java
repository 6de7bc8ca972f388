/*
 * Robolectric tests of the panorama viewer. The helpers write a one-colour stitched JPEG, and for
 * the half-circle case its JSON configuration, into photo storage, then start ViewPanoramaActivity
 * with an intent naming that folder and attach a surface through AppHost. The tests read the
 * bitmaps uploaded to DeviceGL, the latest toast and the renderer's mYaw and mXscale to check part
 * layout, HD reloading, touch turning and zooming, the hd_view preference and the missing-file
 * error.
 */
package com.quarirex.photaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarirex.photaf.stitching.StitchConfiguration;
import com.quarirex.photaf.stitching.StitchingService;
import com.quarirex.photaf.ui.viewer.ViewPanoramaActivity;
import com.quarirex.photaf.ui.viewer.rendering.PhotoRenderer;
import com.quarirex.photaf.utils.PhotoStorage;

import java.io.FileOutputStream;
import java.util.List;

import obg1.PhotafPro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class ViewerTest {
	/** A stitched red panorama of the given size, without its configuration. */
	static void stitched(String folder, int width, int height) throws Exception {
		// One flat colour with red 200 lets later checks compare a single channel, with a
		// tolerance of about 8 to absorb JPEG loss at quality 95.
		Bitmap panorama = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		panorama.eraseColor(Color.rgb(200, 40, 40));
		// Try-with-resources closes the stream, so the file is complete before any viewer reads
		// it.
		try (FileOutputStream out = new FileOutputStream(PhotoStorage.getStitchedFilePathHd(folder))) {
			panorama.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
	}

	/** A stitched 640x80 panorama covering half the circle. */
	static void halfCircle(String folder) throws Exception {
		stitched(folder, 640, 80);
		StitchConfiguration configuration = new StitchConfiguration();
		configuration.m_Angle = 30;
		// The first test expects coverage 180 on a 640x80 picture to fill only the first texture
		// part, leaving the second transparent.
		configuration.m_PanoramaCoverage = 180;
		StitchingService.saveToJsonObject(PhotoStorage.getStitchedConfigFilePath(folder), configuration);
	}

	/**
	 * Callers must write the folder's files first; AppHost.surface gives the viewer a surface so
	 * its renderer starts loading.
	 */
	static ViewPanoramaActivity view(String folder) {
		Intent intent = new Intent().putExtra("Action", 2).putExtra("FileName", folder);
		ViewPanoramaActivity viewer = AppHost.start(ViewPanoramaActivity.class, intent);
		AppHost.surface(viewer);
		return viewer;
	}

	@Test
	public void loadsThePanoramaIntoTheTexturePartsAndReloadsInHd() throws Exception {
		AppHost.device();
		halfCircle("half");
		// Clearing first makes the awaited counts include only this viewer's uploads.
		DeviceGL.TEXTURES.clear();
		ViewPanoramaActivity viewer = view("half");
		assertTrue(AppHost.runUntil(() -> DeviceGL.textures().size() == 2));
		assertTrue(AppHost.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("loaded")));
		// Half the circle: the picture fills the first part, letterboxed, and the second stays empty.
		List<Bitmap> parts = DeviceGL.textures();
		assertEquals(1024, parts.get(0).getWidth());
		assertEquals(256, parts.get(0).getHeight());
		assertEquals(200, Color.red(parts.get(0).getPixel(512, 128)), 8);
		// Row 10 lies above the letterboxed picture, so it stays transparent.
		assertEquals(0, Color.alpha(parts.get(0).getPixel(512, 10)));
		assertEquals(0, Color.alpha(parts.get(1).getPixel(512, 128)));

		// Cleared again so the HD wait counts only uploads made after the menu click.
		DeviceGL.TEXTURES.clear();
		shadowOf(viewer).clickMenuItem(3); // HD
		// A plain HD load gives four parts (the hd_view test expects exactly 4), so the test waits
		// for at least eight and takes the fourth from the end as the first part of the newest
		// set.
		assertTrue(AppHost.runUntil(() -> DeviceGL.textures().size() >= 8));
		List<Bitmap> hd = DeviceGL.textures();
		Bitmap first = hd.get(hd.size() - 4);
		assertEquals(1024, first.getWidth());
		assertEquals(512, first.getHeight());
		assertEquals(200, Color.red(first.getPixel(512, 256)), 8);
	}

	static MotionEvent touch(int action, float... xy) {
		// Coordinates come in x,y pairs, one pointer each with ids from 0; an odd trailing value
		// is dropped by the integer division.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down and event time are the same instant; meta state, buttons, device, edge flags,
		// source and flags are all 0, and both precisions are 1.
		return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void dragTurnsPinchZoomsAndAStitchTimeShowsTheDemoText() throws Exception {
		AppHost.device();
		halfCircle("moved");
		// 1500 ms of stitch time is expected to appear as "1.50 Seconds" in the demo text.
		Intent intent = new Intent().putExtra("Action", 2).putExtra("FileName", "moved").putExtra("mElapsedTime", 1500L);
		ViewPanoramaActivity viewer = AppHost.start(ViewPanoramaActivity.class, intent);
		PhotoRenderer renderer = (PhotoRenderer) AppHost.surface(viewer);
		ViewGroup main = viewer.findViewById(R.id.MainLayout);
		// The demo text is expected to be the last child added to MainLayout.
		assertTrue(((TextView) main.getChildAt(main.getChildCount() - 1)).getText().toString()
				.startsWith("Total Stitching time: 1.50 Seconds"));

		// Child 0 is the view that receives the touch events.
		View view = main.getChildAt(0);
		float yaw = renderer.mYaw;
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// Moves of 30 px and then 60 px give 90 px in all; at zoom 1.2 the expected turn is 90 ×
		// 0.1 / 1.2 = 7.5 degrees less yaw.
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 100));
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 190, 100));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, 190, 100));
		// Each scroll step turns by a tenth of its pixels over the zoom of 1.2.
		assertEquals(yaw - 90 * 0.1f / 1.2f, renderer.mYaw, 0.01);

		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// The pointer index 1 is packed into the action bits, marking the second finger as the one
		// going down.
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
		// A first move at the unchanged 100 px spacing comes before the spread, so the only change
		// in distance is from 100 px to 148 px.
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 200, 100));
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 248, 100));
		// Spreading the fingers by 48 px on a 480 px view adds 0.2 to the zoom.
		assertEquals(1.4f, renderer.mXscale, 0.001);
	}

	@Test
	public void theHdSettingStartsTheViewerInHd() throws Exception {
		// commit() writes synchronously, so the preference is in place before the viewer reads it
		// at start.
		PreferenceManager.getDefaultSharedPreferences(AppHost.device()).edit().putBoolean("hd_view", true).commit();
		halfCircle("hd");
		DeviceGL.TEXTURES.clear();
		view("hd");
		// Exactly four parts, each 512 px tall, against two 256 px parts in the normal load.
		assertTrue(AppHost.runUntil(() -> DeviceGL.textures().size() == 4));
		assertEquals(512, DeviceGL.textures().get(0).getHeight());
	}

	@Test
	public void aMissingPanoramaShowsTheErrorToast() throws Exception {
		AppHost.device();
		// Nothing is written for "missing", so loading has no file to read.
		view("missing");
		assertTrue(AppHost.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Could not load")));
	}
}
