/*
 * checks that a newer version reported by the server raises a toast once, that a second check in
 * the same hour shows nothing, and that a lower version is not reported as available.
 */
package de.lorrazo.budgetbuddy.android;

import static org.junit.Assert.*;

import de.lorrazo.budgetbuddy.TestServer;
import de.lorrazo.budgetbuddy.android.logic.UCCUpdateCheck;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** the update check, at most hourly */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

	@Before
	public void start() throws Exception {
		AppHost.reset();
		TestServer.start();
	}

	@After
	public void stop() {
		TestServer.stop();
	}

	@Test
	public void aNewerVersionShowsTheToastOncePerHour() throws Exception {
		TestServer.stub.latestVersion = 1007;
		AppHost.syncedApp("jan@example.org");
		// the first check runs as the synced app starts, so its toast is awaited.
		AppHost.await(() -> "A new version of the app is available.".equals(ShadowToast.getTextOfLatestToast()));

		ShadowToast.reset();
		new UCCUpdateCheck().updateCheck();
		// the sleep and a second of main-looper idling give any toast this check posts time to
		// appear; none may.
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(ShadowToast.getTextOfLatestToast());

		TestServer.stub.latestVersion = 1006;
		// with 1006 as the latest version, isAvailable() reports no update.
		assertFalse(new UCCUpdateCheck().isAvailable());
	}
}
