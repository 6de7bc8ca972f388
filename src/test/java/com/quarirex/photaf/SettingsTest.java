/*
 * Checks two settings actions on a folder holding both a stitched panorama and its three shots:
 * export copies the stitched file into the gallery, and clear removes the shots. click finds a
 * preference by key in the settings list and clicks its row.
 */
package com.quarirex.photaf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quarirex.photaf.ui.settings.Preferences;
import com.quarirex.photaf.utils.PhotoStorage;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class SettingsTest {
	static void click(Preferences settings, String key) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		// Every row whose key matches is clicked; an unknown key clicks nothing.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (key.equals(((android.preference.Preference) adapter.getItem(i)).getKey())) {
				list.performItemClick(null, i, i);
			}
		}
	}

	@Test
	public void exportCopiesStitchedPanoramasAndClearRemovesTheirShots() throws Exception {
		AppHost.device();
		LoadTest.panorama("stitched", 1500000000000L);
		StitchTest.shots("stitched");
		Preferences settings = AppHost.start(Preferences.class, new Intent());

		click(settings, "export");
		File copy = new File(PhotoStorage.getGalleryPath(), "stitched.jpg");
		assertTrue(AppHost.runUntil(copy::exists));
		// The gallery copy, named after the folder with .jpg added, matches the HD file byte for
		// byte.
		assertArrayEquals(Files.readAllBytes(new File(PhotoStorage.getStitchedFilePathHd("stitched")).toPath()),
				Files.readAllBytes(copy.toPath()));

		click(settings, "clear");
		// Clear removes shot 0 and shot 2 but keeps the stitched HD file.
		assertTrue(AppHost.runUntil(() -> !new File(PhotoStorage.getFilePathByIndex("stitched", 0)).exists()));
		assertFalse(new File(PhotoStorage.getFilePathByIndex("stitched", 2)).exists());
		assertTrue(new File(PhotoStorage.getStitchedFilePathHd("stitched")).exists());
	}
}
