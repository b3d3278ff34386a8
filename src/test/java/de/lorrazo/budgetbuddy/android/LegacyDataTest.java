/*
 * Covers the move of a previous version's data out of the old bb_db database, which
 * AppHost.legacyDatabase prepares. The update screen that the main screen opens at start does the
 * copy.
 */
package de.lorrazo.budgetbuddy.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import de.lorrazo.budgetbuddy.android.model.BBSQLiteHelper;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** data of the previous version, in its old "bb_db" database */
@RunWith(RobolectricTestRunner.class)
public class LegacyDataTest {

	@Before
	public void reset() throws Exception {
		AppHost.reset();
	}

	@Test
	public void theOldDatabaseIsCopiedAndDeleted() throws Exception {
		AppHost.legacyDatabase("olaf@example.org");
		BudgetBuddy main = AppHost.startMain().get();
		UpdateLegacyDataActivity update = AppHost.next(main);
		AppHost.await(update::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
		// After a successful copy the old database is gone, and the main list shows the copied
		// accounts with their balances.
		assertFalse(Arrays.asList(main.databaseList()).contains("bb_db"));
		AppHost.handBack(main, update);
		assertEquals(Arrays.asList("Cash -$12.00", "Food $12.00"), AppHost.rows((ListView) main.findViewById(R.id.budgetList_gridview)));
	}

	@Test
	public void aFailedCopyOffersToDeleteTheOldDataOrToCancel() throws Exception {
		AppHost.legacyDatabase("olaf@example.org");
		// Dropping AccountMovements from the old database, opened at schema version 3, makes the
		// copy fail.
		new BBSQLiteHelper(RuntimeEnvironment.getApplication(), "bb_db", null, 3).getWritableDatabase()
				.execSQL("drop table AccountMovements");
		BudgetBuddy main = AppHost.startMain().get();
		UpdateLegacyDataActivity update = AppHost.next(main);
		AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your old data could not be taken over.", shadowOf(dialog).getMessage().toString());
		assertEquals("Delete old data", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Cancelling returns RESULT_CANCELED, and once the main screen receives it, the main
		// screen finishes too.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(update).getResultCode());
		AppHost.handBack(main, update);
		assertTrue(main.isFinishing());
	}
}
