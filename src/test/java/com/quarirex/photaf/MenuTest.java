/*
 * Exercises the main menu by starting it, pressing its buttons and reading which screen each one
 * started; centreHue samples the middle colour of a drawn view. The tests cover the first-run
 * dialog shown once, the about text's version and the portrait setting choosing the upright
 * capture. They also cover the rating prompt after returning screens and the background switching
 * from its sample image to a saved panorama.
 */
package com.quarirex.photaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.quarirex.photaf.ui.camera.NewPanoramaActivityPortrait;
import com.quarirex.photaf.ui.help.HelpActivity;
import com.quarirex.photaf.ui.menu.MainMenuActivity;
import com.quarirex.photaf.ui.settings.Preferences;

import java.time.Duration;

import obg1.PhotafPro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppRunner.class)
public class MenuTest {
	static MainMenuActivity menu() {
		return AppHost.start(MainMenuActivity.class, new Intent());
	}

	/**
	 * Idles the main looper so a click's posted start has run; fails with a null pointer if
	 * nothing was started.
	 */
	static String started(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	static int centreHue(View view) {
		// The view must already have a non-zero size, since a bitmap cannot be created at zero
		// width or height.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		float[] hsv = new float[3];
		Color.colorToHSV(bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2), hsv);
		// Returns the centre pixel's hue, rounded to whole degrees.
		return Math.round(hsv[0]);
	}

	@Test
	public void firstRunOncePerVersionAndAboutShowsTheVersion() {
		AppHost.device();
		MainMenuActivity first = menu();
		assertEquals(first.getString(R.string.photaf_first_run_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Clearing the latest dialog lets the second start show that no first-run dialog follows.
		ShadowAlertDialog.reset();
		MainMenuActivity second = menu();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		second.findViewById(R.id.ButtonViewAbout).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) about.findViewById(R.id.AboutText)).getText().toString().endsWith("Version 1.0.0"));
	}

	@Test
	public void buttonsOpenTheirScreensAndThePortraitSettingTheUprightCapture() {
		AppHost.device();
		// Setting portrait mode before the menu starts makes New open the portrait capture screen.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putBoolean("portrait_mode", true).commit();
		MainMenuActivity menu = menu();
		menu.findViewById(R.id.ButtonViewHelp).performClick();
		assertEquals(HelpActivity.class.getName(), started(menu));
		menu.findViewById(R.id.ButtonSettings).performClick();
		assertEquals(Preferences.class.getName(), started(menu));
		menu.findViewById(R.id.ButtonNew).performClick();
		assertEquals(NewPanoramaActivityPortrait.class.getName(), started(menu));
	}

	@Test
	public void aReturningScreenMayAskForARatingWhoseYesOpensTheStore() {
		AppHost.device();
		MainMenuActivity menu = menu();
		ShadowAlertDialog.reset();
		// The prompt may come only after several returns, so the new-capture result is delivered
		// up to 200 times until a dialog appears.
		for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			shadowOf(menu).callOnActivityResult(MainMenuActivity.activityCodeNew, Activity.RESULT_OK, null);
		}
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.photaf_dialog_rate_title), shadowOf(rate).getTitle().toString());
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Yes opens a view intent aimed at the store app's package, with the app's package as the
		// id query parameter.
		assertEquals("com.android.vending", store.getPackage());
		assertEquals("obg1.PhotafPro", store.getData().getQueryParameter("id"));
	}

	@Test
	public void theBackgroundShowsTheSampleThenTheSavedPanoramas() throws Exception {
		AppHost.device();
		View background = menu().findViewById(R.id.FadeImageView);
		shadowOf(Looper.getMainLooper()).idle();
		// This is the background's hue before any panorama exists.
		int sample = centreHue(background);
		LoadTest.panorama("saved", 1500000000000L);
		View next = menu().findViewById(R.id.FadeImageView);
		// Once a saved panorama exists, a new menu's background reaches the panorama's hue of 200,
		// which the sample never has.
		assertTrue(AppHost.runUntil(() -> Math.abs(centreHue(next) - 200) < 5));
		assertNotEquals(200, sample);
		// Past the fade's end and into the wait for the next one, the panorama stays shown.
		for (int i = 0; i < 40; i++) {
			// Forty 100 ms steps idle 4 seconds of clock, and at each step the hue must stay
			// within 5 of 200.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertEquals(200, centreHue(next), 5);
		}
	}
}
