package com.quarirex.photaf;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.quarirex.photaf.stitching.StitchingService;
import com.quarirex.photaf.ui.livewallpaper.GLWallpaperService;
import com.quarirex.photaf.ui.splashscreen.SplashScreenActivity;
import com.quarirex.photaf.ui.viewer.PhotoView;
import com.quarirex.photaf.ui.viewer.rendering.PhotoRendererInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import gallery.GalleryServer;

import obg1.PhotafPro.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part of a run: the device state a user has (storage mounted, permissions granted),
 * the launcher's start, the main looper driven while the app's threads work, and screenshots.
 */
public class AppHost {
	public static Application device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		return app;
	}

	/** Runs the main looper, in real time too, until the activity starts another; null after 20 s. */
	public static Intent waitForStartedActivity(Activity activity) {
		Intent[] next = new Intent[1];
		return runUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null) ? next[0] : null;
	}

	/** Runs the main looper, in real time too, until the condition holds; false after 20 s. */
	public static boolean runUntil(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return true;
			}
			sleep(20);
		}
		return false;
	}

	/** Creates the stitching service as the system would, for the app's starts and binds. */
	public static StitchingService stitchingService() {
		Application app = RuntimeEnvironment.getApplication();
		StitchingService service = Robolectric.buildService(StitchingService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StitchingService.class),
				service.onBind(null));
		return service;
	}

	public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/**
	 * GLSurfaceView's thread gets no surface here: the viewer's renderer is given the surface
	 * events, with a GL that draws nothing, as the device's GL thread would give them.
	 */
	public static PhotoRendererInterface surface(Activity viewer) {
		PhotoView photoView = (PhotoView) ((ViewGroup) viewer.findViewById(R.id.MainLayout)).getChildAt(0);
		PhotoRendererInterface renderer = photoView.getPhotoRenderer();
		renderer.onSurfaceCreated(GLWallpaperService.NO_GL, null);
		renderer.onSurfaceChanged(GLWallpaperService.NO_GL, 480, 320);
		shadowOf(Looper.getMainLooper()).idle();
		return renderer;
	}

	private static File sGallery;

	/** Starts the stand-in gallery server on this machine, once a run; returns its data folder. */
	public static synchronized File gallery() throws Exception {
		if (sGallery == null) {
			sGallery = java.nio.file.Files.createTempDirectory("gallery").toFile();
			GalleryServer.start(443, new File(System.getProperty("gallery.keystore")), "photaf", sGallery);
		}
		return new File(sGallery, "gallery");
	}

	public static Activity launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("obg1.PhotafPro");
		return Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
	}

	public static File screenshot(Activity activity, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(System.getProperty("screens.dir", "screens"), name + ".png").getAbsoluteFile();
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
