package com.quarirex.photaf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The start command (see README): launches the app as the launcher does, follows it to the main
 * menu and writes a screenshot of each screen it reached.
 */
@RunWith(AppRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppHost.device();
		Activity screen = AppHost.launch();
		System.out.println("Screen: " + AppHost.screenshot(screen, "splash"));
		Intent next;
		while ((next = AppHost.waitForStartedActivity(screen)) != null) {
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			System.out.println("Screen: " + AppHost.screenshot(screen, screen.getClass().getSimpleName()));
			if (screen.getClass().getSimpleName().equals("MainMenuActivity")) {
				break;
			}
		}
	}
}
