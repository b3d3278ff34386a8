package de.lorrazo.budgetbuddy.android;

import static org.junit.Assert.*;

import android.widget.ListView;

import de.lorrazo.budgetbuddy.TestServer;
import de.lorrazo.budgetbuddy.android.model.DataReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** jobs 7 and 8: the sync from the server to the app and back */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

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
	public void theFirstSyncImportsTheActiveGroup() {
		BudgetBuddy main = AppHost.syncedApp("fred@example.org");
		assertEquals("Home", DataReader.getInstance().GetLastOpened().name);
		ListView list = (ListView) main.findViewById(R.id.budgetList_gridview);
		assertEquals(5, list.getAdapter().getCount());
	}
}
