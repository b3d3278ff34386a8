/*
 * exercises LocalChangeController's pass over the local Actions table against TestServer; each
 * commit() logs in and runs the queue once, keeping the observer's final success flag and message
 * in result. The tests check that queued changes are sent in order and that a run stops at the
 * first failure or missing answer, leaving the rest queued. They also check how receipt uploads
 * that cannot go through or keep failing are dropped, and how a sync compares names and balances
 * with the server's. AppHost.account and TestServer.online give the local and the server copy of
 * an account by name.
 */
package de.lorrazo.budgetbuddy.android.synchronization.v2;

import static de.lorrazo.budgetbuddy.TestServer.online;
import static org.junit.Assert.*;

import de.lorrazo.budgetbuddy.TestServer;
import de.lorrazo.budgetbuddy.android.AppHost;
import de.lorrazo.budgetbuddy.android.BudgetBuddy;
import de.lorrazo.budgetbuddy.android.helpers.JSONHelper;
import de.lorrazo.budgetbuddy.android.model.AccountItem;
import de.lorrazo.budgetbuddy.android.model.AccountTypeItem;
import de.lorrazo.budgetbuddy.android.model.DataReader;
import de.lorrazo.budgetbuddy.common.communication.ServerCommunicator;
import de.lorrazo.budgetbuddy.common.logic.AccountEntryManager;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SyncServerStub;

/** the rules that the sync rests on: the Actions queue, receipts and the refresh's comparisons */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {

	/**
	 * the last run's outcome as "<success> <message>", written by onFinish.
	 */
	private String result;
	private BudgetBuddy main;

	@Before
	public void start() throws Exception {
		AppHost.reset();
		TestServer.start();
		main = AppHost.syncedApp("kai@example.org");
		// these static fields of LocalChangeController are set before each test, as static values
		// can outlast a single test.
		for (String name : new String[] { "sActionResourceError", "sErrorRetry" }) {
			Field field = LocalChangeController.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("sErrorRetry") ? 0 : -1);
		}
	}

	@After
	public void stop() {
		TestServer.stop();
	}

	/** one run of the queue, as the service starts it after its login */
	private void commit() {
		ServerCommunicator communicator = new ServerCommunicator();
		// logs in with the same communicator the controller then uses.
		new de.lorrazo.budgetbuddy.android.synchronization.LoginManager(communicator).login();
		new LocalChangeController(DataReader.getInstance(), new LocalChangeController.LocalChangeObserver() {
			public void onStart(int totalAmount) {
			}

			public void onProgress(int currentPosition, int resourceType, int actionType) {
			}

			public void onFinish(boolean success, String errorDescription) {
				result = success + " " + errorDescription;
			}
		}, communicator).start();
	}

	/**
	 * saves the account under a new name through DataReader; the counts below show each rename
	 * queued as one action.
	 */
	private static void rename(String name, String newName) throws Exception {
		AccountItem account = AppHost.account(name);
		account.name = newName;
		DataReader.getInstance().save(account);
	}

	/**
	 * writes an action row straight into the table, bypassing the model.
	 */
	private static void queue(int resourceType, int resourceId) {
		DataReader.getInstance().GetDB().execSQL("insert into Actions (recourceType, resourceId, actionType) values ("
				+ resourceType + ", " + resourceId + ", 1)");
	}

	@Test
	public void theQueueGoesInOrderAndStopsAtAFailureOrNoAnswer() throws Exception {
		String group = DataReader.getInstance().GetLastOpened().global_id;
		AccountTypeItem savings = new AccountTypeItem();
		savings.name = "savings";
		savings.parentType = AppHost.account("Cash").type;
		// the type is saved with false and queued by hand below.
		DataReader.getInstance().save(savings, false);
		queue(2, savings.id);
		commit();
		SyncServerStub.Type sent = null;
		// keeps the last type named "savings" that the server holds for the group.
		for (SyncServerStub.Type type : TestServer.stub.groups.get(group).types.values()) {
			sent = type.name.equals("savings") ? type : sent;
		}
		assertEquals(JSONHelper.toPublicId(2, savings.parentType, DataReader.getInstance().GetLastOpened().id), sent.parent);
		// the server loses its Income account before the renames, so the second queued rename
		// fails.
		TestServer.stub.groups.get(group).accounts.remove(online("Income").id);
		rename("Cash", "Petty cash");
		rename("Income", "Earnings");
		rename("Phone", "Mobile");
		commit();
		// Cash's rename reaches the server, Income's fails and the run stops there, so Phone keeps
		// its name online and two actions stay queued.
		assertTrue(result, result.startsWith("false stand-in could not handle it"));
		assertNotNull(online("Petty cash"));
		assertNotNull(online("Phone"));
		assertEquals(2, AppHost.count("select count(*) from Actions"));

		DataReader.getInstance().GetDB().execSQL("delete from Actions");
		// an action the server gives no answer for now heads the queue, ahead of the Mobile
		// rename.
		queue(52, 1);
		rename("Mobile", "Cell");
		commit();
		assertEquals("false no answer from server", result);
		// both rows stay, and nothing behind the unanswered action is sent.
		assertEquals(2, AppHost.count("select count(*) from Actions"));
		assertNotNull(online("Phone"));

		// with the server down and only the rename left, the run fails and keeps that one row.
		TestServer.stop();
		DataReader.getInstance().GetDB().execSQL("delete from Actions where recourceType = 52");
		commit();
		assertTrue(result.startsWith("false"));
		assertEquals(1, AppHost.count("select count(*) from Actions"));
	}

	@Test
	public void aReceiptWhoseEntryIsGoneIsDroppedAndOneThatFailsSixTimes() throws Exception {
		// entry 999 does not exist locally, so its action is dropped and the run succeeds.
		queue(51, 999);
		commit();
		assertEquals("true null", result);
		assertEquals(0, AppHost.count("select count(*) from Actions"));

		String group = DataReader.getInstance().GetLastOpened().global_id;
		// an entry made on the server and fetched by a sync, then stripped of its global_id, is
		// dropped from the queue the same way.
		new AccountEntryManager().createEntry(group, 3, online("Cash").id, online("Groceries").id, "Kiosk",
				new java.util.Date(), TestServer.webLogin("kai@example.org", "Secret123"));
		AppHost.sync(main);
		// count() returns the query's value, here an entry id.
		int entry = AppHost.count("select id from AccountEntries where global_id is not null");
		DataReader.getInstance().GetDB().execSQL("update AccountEntries set global_id = null where id = " + entry);
		queue(51, entry);
		commit();
		assertEquals("true null", result);
		assertEquals(0, AppHost.count("select count(*) from Actions"));
		// the next sync gives the entry a global_id again.
		AppHost.sync(main);
		entry = AppHost.count("select id from AccountEntries where global_id is not null");
		queue(51, entry);
		// each of the first five runs fails and keeps the row; the sixth reports success and the
		// row is gone.
		for (int run = 1; run <= 5; run++) {
			commit();
			assertEquals("false error uploading receipt", result);
			assertEquals(1, AppHost.count("select count(*) from Actions"));
		}
		commit();
		assertEquals("true null", result);
		assertEquals(0, AppHost.count("select count(*) from Actions"));
	}

	@Test
	public void theRefreshComparesNamesIgnoringCaseAndBalancesInCents() throws Exception {
		// local 12.344 and server 12.341 are both 12.34 in cents, so the local balance stays;
		// local 12.34 and server 12.35 differ, so Groceries takes 12.35.
		AccountItem bank = AppHost.account("Bank Accounts");
		bank.balance = 12.344;
		DataReader.getInstance().save(bank, false);
		online("Bank Accounts").balance = 12.341;
		online("Groceries").balance = 12.35;
		AccountItem groceries = AppHost.account("Groceries");
		groceries.balance = 12.34;
		DataReader.getInstance().save(groceries, false);
		// "CASH" equals "Cash" ignoring case, so no local rename happens, while "Mobile" differs
		// from "Phone" and replaces it.
		online("Cash").name = "CASH";
		online("Phone").name = "Mobile";
		AppHost.sync(main);
		assertEquals(12.344, AppHost.account("Bank Accounts").balance, 0.0001);
		assertEquals(12.35, AppHost.account("Groceries").balance, 0.0001);
		assertEquals(0, AppHost.count("select count(*) from Accounts where name = 'CASH'"));
		assertEquals(1, AppHost.count("select count(*) from Accounts where name = 'Mobile'"));
	}
}
