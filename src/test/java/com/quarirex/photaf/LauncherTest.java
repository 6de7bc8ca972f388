/*
 * Launches the app as the launcher would and waits for the first screen to start its successor. It
 * checks that the successor is the main menu and that the menu sets up without failing.
 */
package com.quarirex.photaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.quarirex.photaf.ui.menu.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppRunner.class)
public class LauncherTest {
	@Test
	public void launcherReachesTheMainMenu() {
		AppHost.device();
		Activity splash = AppHost.launch();
		Intent next = AppHost.waitForStartedActivity(splash);
		assertNotNull(next);
		assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(MainMenuActivity.class, next).setup();
	}
}
