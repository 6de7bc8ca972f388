/*
 * Robolectric tests of the live wallpaper. The settings activity is expected to list the stored
 * panoramas and save the picked folder under "wallpaperFileName" in the wallpaper's shared
 * preferences. The engine test drives a WallpaperService.Engine by hand through surface creation,
 * resizing, visibility and offset changes, checking DeviceGL uploads as the preference changes and
 * reading the renderer's yaw by reflection.
 */
package com.quarirex.photaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.widget.ListView;

import com.quarirex.photaf.ui.livewallpaper.PhotoWallpaper;
import com.quarirex.photaf.ui.livewallpaper.PhotoWallpaperSettings;
import com.quarirex.photaf.ui.viewer.rendering.PhotoRenderer;

import java.lang.reflect.Field;
import java.util.List;

import obg1.PhotafPro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppRunner.class)
public class WallpaperTest {
	static SharedPreferences wallpaperSettings() {
		// Mode 0 is Context.MODE_PRIVATE; the file name comes from PhotoWallpaper so the engine
		// reads the same preferences.
		return RuntimeEnvironment.getApplication().getSharedPreferences(PhotoWallpaper.SHARED_PREFS_NAME, 0);
	}

	/**
	 * Looks at the fourth texture from the end, taken as the first part of the latest four-part
	 * load, and accepts a red channel within 7 of the given value at its centre.
	 */
	static boolean lastTextureIs(int red) {
		List<Bitmap> textures = DeviceGL.textures();
		return textures.size() >= 4 && Math.abs(Color.red(textures.get(textures.size() - 4).getPixel(512, 256)) - red) < 8;
	}

	@Test
	public void settingsListThePanoramasAndStoreTheOnePicked() throws Exception {
		AppHost.device();
		LoadTest.panorama("older", 1000000000000L);
		LoadTest.panorama("newer", 1500000000000L);
		PhotoWallpaperSettings settings = AppHost.start(PhotoWallpaperSettings.class, new Intent());
		ListView list = settings.findViewById(R.id.list);
		assertTrue(AppHost.runUntil(() -> list.getChildCount() == 2));
		// Position 1 is expected to be "older", so the list is expected to show the newest
		// panorama first.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("older", wallpaperSettings().getString("wallpaperFileName", ""));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void settingsWithoutPanoramasCloseFromTheirDialog() {
		AppHost.device();
		PhotoWallpaperSettings settings = AppHost.start(PhotoWallpaperSettings.class, new Intent());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The main looper must idle so the work posted by the button click runs before the
		// finishing check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void engineLoadsThePickedPanoramaWhenVisibleReloadsOnChangeAndTurnsWithTheOffset() throws Exception {
		AppHost.device();
		ViewerTest.halfCircle("red");
		wallpaperSettings().edit().putString("wallpaperFileName", "red").commit();
		DeviceGL.TEXTURES.clear();
		PhotoWallpaper service = Robolectric.buildService(PhotoWallpaper.class).create().get();
		WallpaperService.Engine engine = service.onCreateEngine();
		// Null holders are passed; the engine has no real surface here.
		engine.onSurfaceCreated(null);
		engine.onSurfaceChanged(null, 0, 480, 800);
		AppHost.sleep(500);
		// Half a second with a surface but no visibility must still have loaded nothing.
		assertEquals(0, DeviceGL.textures().size());
		engine.onVisibilityChanged(true);
		assertTrue(AppHost.runUntil(() -> lastTextureIs(200)));

		LoadTest.panorama("blue", 1500000000000L);
		wallpaperSettings().edit().putString("wallpaperFileName", "blue").commit();
		// The expected red is that of HSV (200, 0.8, 0.9), the colour this test expects
		// LoadTest.panorama's picture to have.
		assertTrue(AppHost.runUntil(() -> lastTextureIs(Color.red(Color.HSVToColor(new float[] { 200, 0.8f, 0.9f })))));

		// A wider panorama after it: the bands it leaves empty keep nothing of the last one.
		ViewerTest.stitched("wide", 1280, 80);
		wallpaperSettings().edit().putString("wallpaperFileName", "wide").commit();
		assertTrue(AppHost.runUntil(() -> lastTextureIs(200)));
		List<Bitmap> parts = DeviceGL.textures();
		assertEquals(0, Color.alpha(parts.get(parts.size() - 1).getPixel(512, 10)));

		// xOffset 0.5 with step 0.25 is expected to give a yaw of 180, half a turn.
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 0, 0);
		// The renderer sits in a field named mPhotoRenderer, which is not public, so it is read by
		// reflection.
		Field renderer = engine.getClass().getDeclaredField("mPhotoRenderer");
		renderer.setAccessible(true);
		assertEquals(180, ((PhotoRenderer) renderer.get(engine)).mYaw, 0.01);
	}
}
