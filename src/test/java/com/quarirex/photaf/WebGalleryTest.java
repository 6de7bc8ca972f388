/*
 * Robolectric tests of uploading panoramas to the web gallery and browsing it, run against the
 * gallery server that AppHost.gallery() starts. Uploads go through the list's long-press menu, the
 * caption dialog and, when shown, the upload warning; the tests then read what the server stored
 * through PhotoStorage.getWebIdList and its per-id properties files. Other tests cover upload
 * errors, paging of the Web tab across pause and resume, opening a gallery item in the viewer,
 * sharing the link and the Facebook hand-off.
 */
package com.quarirex.photaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.photaf.stitching.StitchConfiguration;
import com.quarirex.photaf.stitching.StitchingService;
import com.quarirex.photaf.ui.actions.PanoramasActivity;
import com.quarirex.photaf.ui.actions.facebook.FacebookActivity;
import com.quarirex.photaf.ui.actions.upload.PanoramaUploader;
import com.quarirex.photaf.ui.actions.webgallery.LazyAdapterWeb;
import com.quarirex.photaf.ui.viewer.ViewPanoramaActivity;
import com.quarirex.photaf.utils.PhotoStorage;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import obg1.PhotafPro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppRunner.class)
public class WebGalleryTest {
	/**
	 * The folder where the server keeps "<id>.properties" for each upload; the tests read these
	 * files to see which fields arrived.
	 */
	File mServerData;

	/**
	 * Runs before each test, so every test has a device and a running gallery.
	 */
	@Before
	public void setUp() throws Exception {
		AppHost.device();
		mServerData = AppHost.gallery();
	}

	static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	/**
	 * When the warning was shown, it waits until a newer dialog with a non-empty title, taken to
	 * be the outcome, becomes the latest. runUntil's result is ignored; on timeout the title of
	 * whatever dialog is latest comes back and the caller's assertion fails.
	 */
	static String upload(PanoramasActivity activity, int position, String caption) {
		AlertDialog warning = startUpload(activity, position, caption);
		if (warning != null) {
			AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != warning
					&& !title(ShadowAlertDialog.getLatestAlertDialog()).isEmpty());
		}
		return title(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Long-press Upload, the caption and OK, then the warning's OK if it shows; returns the warning, or null. */
	static AlertDialog startUpload(PanoramasActivity activity, int position, String caption) {
		// Menu item 2 of the long-press menu.
		LoadTest.longPress(LoadTest.list(activity), position, 2); // Upload
		AlertDialog captionDialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) captionDialog.findViewById(R.id.EditTextFileName)).setText(caption);
		captionDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted by the OK click, so the next dialog is already showing when
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		// Dialogs are told apart by title; any other dialog is taken to be the outcome and left
		// alone.
		if (title(warning).equals(activity.getString(R.string.photaf_dialog_upload_warning_title))) {
			warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			return warning;
		}
		return null;
	}

	@Test
	public void uploadSendsTheCaptionAndOnlyItsOwnLocationAndTheServerListsIt() throws Exception {
		// "geotagged" gets the later time, so it is expected at position 0 and "meadow" at
		// position 1.
		LoadTest.panorama("geotagged", 1500000000000L);
		StitchingService.saveToJsonObject(PhotoStorage.getStitchedConfigFilePath("meadow"), new StitchConfiguration());
		LoadTest.panorama("meadow", 1400000000000L);
		StitchConfiguration configuration = new StitchConfiguration();
		configuration.m_HasGps = true;
		configuration.m_Latitude = 48.5;
		configuration.m_Longitude = -2.25;
		StitchingService.saveToJsonObject(PhotoStorage.getStitchedConfigFilePath("geotagged"), configuration);
		PanoramasActivity activity = AppHost.start(PanoramasActivity.class, new Intent());
		assertTrue(AppHost.runUntil(() -> LoadTest.list(activity) != null && LoadTest.list(activity).getChildCount() == 2));

		assertEquals(activity.getString(R.string.photaf_upload_succses_title), upload(activity, 0, "Harbour at dusk"));
		// Entry 0 is the newest upload; in each entry, [0] is the server id and [1] is the
		// caption.
		String[] newest = PhotoStorage.getWebIdList(0, 10)[0];
		assertEquals("Harbour at dusk", newest[1]);
		Properties stored = new Properties();
		try (FileInputStream in = new FileInputStream(new File(mServerData, newest[0] + ".properties"))) {
			stored.load(in);
		}
		assertEquals(48.5, Double.parseDouble(stored.getProperty("latitude")), 1e-9);
		assertEquals(-2.25, Double.parseDouble(stored.getProperty("longitude")), 1e-9);

		// The next panorama's config holds no location, so none is sent with it; its caption's
		// accented letters arrive as typed.
		assertEquals(activity.getString(R.string.photaf_upload_succses_title), upload(activity, 1, "Prairie d'été"));
		newest = PhotoStorage.getWebIdList(0, 10)[0];
		assertEquals("Prairie d'été", newest[1]);
		try (FileInputStream in = new FileInputStream(new File(mServerData, newest[0] + ".properties"))) {
			stored.clear();
			stored.load(in);
		}
		// Properties gives null for a missing key, so the server received no latitude field at
		// all.
		assertEquals(null, stored.getProperty("latitude"));

		// Leaving for the Web tab while an upload runs: the upload still lands.
		startUpload(activity, 1, "Meadow");
		activity.findViewById(R.id.buttonWeb).performClick();
		CountDownLatch uploaded = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time in order, so the latch opens only after every
		// task queued before it has finished; the test relies on the upload being one of those
		// tasks.
		AsyncTask.SERIAL_EXECUTOR.execute(uploaded::countDown);
		assertTrue(uploaded.await(20, TimeUnit.SECONDS));
		// Idling delivers the results of the finished background work on the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Meadow", PhotoStorage.getWebIdList(0, 10)[0][1]);
	}

	@Test
	public void refusedUploadsAndPanoramasWithoutAStitchedImageShowTheUploadError() throws Exception {
		// A zero-byte stitched file still lists the panorama but gives an empty upload, which is
		// expected to end in the upload error.
		new File(PhotoStorage.getStitchedFilePathHd("empty")).createNewFile();
		PanoramasActivity activity = AppHost.start(PanoramasActivity.class, new Intent());
		assertTrue(AppHost.runUntil(() -> LoadTest.list(activity) != null && LoadTest.list(activity).getChildCount() == 1));
		String error = activity.getString(R.string.photaf_upload_error_title);
		assertEquals(error, upload(activity, 0, "refused"));

		// With the file gone there is no stitched image at all; the same error title is expected.
		new File(PhotoStorage.getStitchedFilePathHd("empty")).delete();
		assertEquals(error, upload(activity, 0, "unstitched"));
	}

	@Test
	public void webTabPagesTheGalleryWithThumbnailsAndOpensAPanoramaInTheViewer() throws Exception {
		for (int i = 0; i < 12; i++) {
			// The same folder is rewritten, uploaded with caption "seed i" and deleted on each
			// pass, so the server ends with 12 items and the local list with none.
			LoadTest.panorama("seed", 1500000000000L);
			new PanoramaUploader().uploadFile(PhotoStorage.getStitchedFilePathHd("seed"), "seed " + i, false, 0, 0,
					RuntimeEnvironment.getApplication(), null);
			PhotoStorage.deletePhotoFile("seed");
		}
		// The controller is kept so the test can pause and resume the activity later.
		ActivityController<PanoramasActivity> controller = Robolectric.buildActivity(PanoramasActivity.class, new Intent()).setup();
		PanoramasActivity activity = controller.get();
		AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // to the Web tab
		// 10 of the 12 items form the first page, newest first, so "seed 11" leads.
		assertTrue(AppHost.runUntil(() -> webList(activity) != null && webList(activity).getCount() == 10));
		ListView list = webList(activity);
		assertEquals("seed 11", ((LazyAdapterWeb) list.getAdapter()).mData.get(0)[1]);

		// Left and resumed while the next page loads: the list starts again from the first page.
		CountDownLatch gate = new CountDownLatch(1);
		// This task blocks the serial executor until the gate opens, so background work queued
		// behind it, such as the next-page load, cannot finish while the activity is paused and
		// resumed.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		// Selecting position 9, the last row of the first page, starts the next page's load.
		list.setSelection(9);
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().resume();
		gate.countDown();
		// After the gate opens, the list is expected to hold at least the first page again, still
		// led by "seed 11", not the stale next page.
		assertTrue(AppHost.runUntil(() -> list.getAdapter().getCount() >= 10));
		assertEquals("seed 11", ((LazyAdapterWeb) list.getAdapter()).mData.get(0)[1]);
		ImageView thumbnail = list.getChildAt(0).findViewById(R.id.image);
		// Waits until the thumbnail has been replaced by a bitmap 80 px tall.
		assertTrue(AppHost.runUntil(() -> thumbnail.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getHeight() == 80));
		// A non-empty cache folder shows that thumbnails were also written to disk.
		assertTrue(new File(activity.getCacheDir(), "").list().length > 0);

		// Scrolling to the end again now grows the list past the first 10 rows.
		list.setSelection(9);
		assertTrue(AppHost.runUntil(() -> list.getAdapter().getCount() > 10));

		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent view = shadowOf(activity).getNextStartedActivity();
		// Action 3 is the viewer's mode for a gallery item, carrying its caption in the intent.
		assertEquals(3, view.getIntExtra("Action", 0));
		assertEquals("seed 11", view.getStringExtra("Caption"));
		DeviceGL.TEXTURES.clear();
		ViewPanoramaActivity viewer = AppHost.start(ViewPanoramaActivity.class, view);
		AppHost.surface(viewer);
		assertTrue(AppHost.runUntil(() -> DeviceGL.textures().size() == 2));
		Bitmap part = DeviceGL.textures().get(0);
		// A pixel in the first part must be within 10 of the seed panoramas' expected red, so the
		// downloaded image reached the texture.
		assertEquals(Color.red(Color.HSVToColor(new float[] { 200, 0.8f, 0.9f })), Color.red(part.getPixel(100, 128)), 10);
	}

	/** The Web tab's list, once its adapter is set. */
	static ListView webList(PanoramasActivity activity) {
		ListView list = activity.findViewById(R.id.list);
		// Returns null until the list exists and its adapter is the web adapter, so it serves
		// directly as a wait condition.
		return list != null && list.getAdapter() instanceof LazyAdapterWeb ? list : null;
	}

	@Test
	public void webLongPressSharesTheLinkAndHandsThePostToFacebook() throws Exception {
		LoadTest.panorama("shared", 1500000000000L);
		new PanoramaUploader().uploadFile(PhotoStorage.getStitchedFilePathHd("shared"), "shared", false, 0, 0,
				RuntimeEnvironment.getApplication(), null);
		// The newest entry's id is the one the share link and the Facebook post must carry.
		String id = PhotoStorage.getWebIdList(0, 1)[0][0];
		PanoramasActivity activity = AppHost.start(PanoramasActivity.class, new Intent());
		activity.findViewById(R.id.buttonWeb).performClick();
		assertTrue(AppHost.runUntil(() -> webList(activity) != null && webList(activity).getChildCount() > 0));
		ListView list = webList(activity);

		LoadTest.longPress(list, 0, 2); // Share
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The started intent is a chooser that wraps the actual share intent in EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://www.photaf.com/index.php?PanoramaId=" + id, share.getStringExtra(Intent.EXTRA_TEXT));

		LoadTest.longPress(list, 0, 1); // Facebook
		Intent facebook = shadowOf(activity).getNextStartedActivity();
		// FacebookActivity is expected to pass an ACTION_SEND on to the Facebook package and
		// finish itself.
		FacebookActivity handOff = AppHost.start(FacebookActivity.class, facebook);
		Intent post = shadowOf(handOff).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, post.getAction());
		assertEquals(FacebookActivity.FACEBOOK_PACKAGE, post.getPackage());
		assertEquals("shared", post.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(post.getStringExtra(Intent.EXTRA_TEXT).endsWith("PanoramaId=" + id));
		assertTrue(handOff.isFinishing());

		// Posting the local panorama instead attaches the stitched HD file as EXTRA_STREAM; the
		// paths are compared as File objects.
		ViewPanoramaActivity.postToFacebookWall(activity, "shared", false, "");
		FacebookActivity local = AppHost.start(FacebookActivity.class, shadowOf(activity).getNextStartedActivity());
		Uri stream = shadowOf(local).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(new File(PhotoStorage.getStitchedFilePathHd("shared")), new File(stream.getPath()));
	}
}
