/*
 * Covers the Load screen's local list. panorama writes a stitched file for a folder and dates the
 * folder; the screen is started and polled until its rows appear; long presses open each row's
 * menu, whose entries are picked by menu item id. The tests check the newest-first order, the
 * thumbnail sizes, opening the viewer, the rename refusal, sharing a copy and deleting down to an
 * empty list that closes the screen.
 */
package com.quarirex.photaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.photaf.ui.actions.PanoramasActivity;
import com.quarirex.photaf.ui.viewer.ViewPanoramaActivity;
import com.quarirex.photaf.utils.PhotoStorage;

import java.io.File;
import java.io.FileOutputStream;

import obg1.PhotafPro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppRunner.class)
public class LoadTest {
	/** A stitched panorama as the stitcher leaves it. */
	static void panorama(String folder, long modified) throws Exception {
		// The HD file holds a hue-200 frame, which the menu test also looks for in its background.
		try (FileOutputStream out = new FileOutputStream(PhotoStorage.getStitchedFilePathHd(folder))) {
			out.write(DeviceCamera.frame(200));
		}
		// The tests expect the list ordered newest first by the folder modification time set here.
		new File(PhotoStorage.getPhotosPath(), folder).setLastModified(modified);
	}

	static ListView list(PanoramasActivity activity) {
		return (ListView) activity.findViewById(R.id.list);
	}

	static void longPress(ListView list, int position, int item) {
		// The long press opens an AlertDialog with a list, and the main looper is idled so that
		// dialog is shown before the search.
		list.getChildAt(position).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView items = null;
		// The last shown AlertDialog with a list view wins; if none is shown, items stays null and
		// the loop below fails.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
				items = ((AlertDialog) dialog).getListView();
			}
		}
		for (int i = 0; i < items.getCount(); i++) {
			// Entries are matched by menu item id, not by position: the tests use 1 for rename, 4
			// for share and 5 for delete.
			if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == item) {
				items.performItemClick(items.getChildAt(i), i, item);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The Load screen on two panoramas, an older and a newer one, once it lists them. */
	static PanoramasActivity localTab(String older, String newer) throws Exception {
		AppHost.device();
		// Modification times of 1e12 and 1.5e12 ms make the second name the newer one, so it is
		// row 0.
		panorama(older, 1000000000000L);
		panorama(newer, 1500000000000L);
		PanoramasActivity activity = AppHost.start(PanoramasActivity.class, new Intent());
		assertTrue(AppHost.runUntil(() -> list(activity) != null && list(activity).getChildCount() == 2));
		return activity;
	}

	@Test
	public void localTabListsNewestFirstWithThumbnailsAndOpensTheViewer() throws Exception {
		AppHost.device();
		ViewerTest.stitched("wide", 3000, DeviceCamera.HEIGHT);
		// The oldest time puts the wide panorama last, at row 2.
		new File(PhotoStorage.getPhotosPath(), "wide").setLastModified(500000000000L);
		panorama("older", 1000000000000L);
		panorama("newer", 1500000000000L);
		PanoramasActivity activity = AppHost.start(PanoramasActivity.class, new Intent());
		assertTrue(AppHost.runUntil(() -> list(activity) != null && list(activity).getChildCount() == 3));
		assertEquals("newer", ((TextView) list(activity).getChildAt(0).findViewById(R.id.text)).getText().toString());
		assertEquals("older", ((TextView) list(activity).getChildAt(1).findViewById(R.id.text)).getText().toString());
		ImageView thumbnail = list(activity).getChildAt(0).findViewById(R.id.image);
		// The 320-pixel frame is shown at half size, 160 pixels wide.
		assertTrue(AppHost.runUntil(() -> thumbnail.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == DeviceCamera.WIDTH / 2));
		// 3000 px takes three halvings to reach 512: the thumbnail is decoded at an eighth.
		ImageView wideThumbnail = list(activity).getChildAt(2).findViewById(R.id.image);
		assertTrue(AppHost.runUntil(() -> wideThumbnail.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) wideThumbnail.getDrawable()).getBitmap().getWidth() == 3000 / 8));

		View row = list(activity).getChildAt(1);
		// Row 1 is the older panorama; the viewer gets Action 2 and that folder's name.
		list(activity).performItemClick(row, 1, 1);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewPanoramaActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(2, viewer.getIntExtra("Action", 0));
		assertEquals("older", viewer.getStringExtra("FileName"));
	}

	@Test
	public void renameRefusesAnExistingNameAndDeleteRemovesTheFolder() throws Exception {
		PanoramasActivity activity = localTab("first", "second");

		longPress(list(activity), 0, 1); // Rename "second"
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) rename.findViewById(R.id.EditTextFileName)).setText("first");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.photaf_rename_error_dialog_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(PhotoStorage.folderExists("second"));

		longPress(list(activity), 0, 4); // Share "second"
		// The started activity wraps the share intent in EXTRA_INTENT; its stream points at a
		// temporary copy of the HD file, checked by length and name prefix.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		File copy = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(PhotoStorage.getStitchedFilePathHd("second")).length(), copy.length());
		assertTrue(copy.getName().startsWith("Temp"));

		longPress(list(activity), 0, 5); // Delete "second"
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the delete shrinks the list to one row and removes the folder.
		assertTrue(AppHost.runUntil(() -> list(activity).getChildCount() == 1));
		assertFalse(new File(PhotoStorage.getPhotosPath(), "second").exists());

		// Once its thumbnail has loaded, so that the loader's look-up of the folder is over.
		assertTrue(AppHost.runUntil(() -> ((ImageView) list(activity).getChildAt(0).findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable));
		longPress(list(activity), 0, 5); // Delete the last one: the screen closes
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deleting the last panorama shows a dialog titled with the app's name, and its positive
		// button then finishes the screen.
		assertTrue(AppHost.runUntil(() -> activity.getString(R.string.app_name).equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
		assertFalse(new File(PhotoStorage.getPhotosPath(), "first").exists());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
