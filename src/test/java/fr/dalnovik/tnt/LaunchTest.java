/*
 * Runs the splash screen through create, start and resume, waits for its first start request, and
 * checks that it targets the home screen and that the splash is declared no-history.
 */
package fr.dalnovik.tnt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Starts the app as its launcher does (README's start command). */
public class LaunchTest extends AppTestCase {

	@Test
	public void splashOpensHome() throws Exception {
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNotNull(splash.findViewById(android.R.id.content));
		// peek, unlike get, leaves the intent queued, so the get call below still finds the same
		// intent.
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		ActivityInfo info = splash.getPackageManager().getActivityInfo(new ComponentName(splash, SplashActivity.class), 0);
		// Masking keeps other flags declared for the splash from affecting the check.
		assertEquals(ActivityInfo.FLAG_NO_HISTORY, info.flags & ActivityInfo.FLAG_NO_HISTORY);
	}
}
