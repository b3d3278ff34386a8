/*
 * Runs whole synchronisations between the app and the stub server. It covers a first import with
 * later server-side changes, app-side changes going up, an upload of data copied from the old
 * database, and the sync indicator with its error states. Server data is made through the common
 * AccountManager and AccountEntryManager with a web login token, and online(name) reads an account
 * back from the stub, so each test can compare both sides. book() is shared with
 * BookkeepingRulesTest.
 */
package de.lorrazo.budgetbuddy.android;

import static de.lorrazo.budgetbuddy.TestServer.online;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import de.lorrazo.budgetbuddy.TestServer;
import de.lorrazo.budgetbuddy.android.helpers.Config;
import de.lorrazo.budgetbuddy.android.logic.AccountController;
import de.lorrazo.budgetbuddy.android.logic.AccountEntryController;
import de.lorrazo.budgetbuddy.android.model.AccountEntry;
import de.lorrazo.budgetbuddy.android.model.AccountItem;
import de.lorrazo.budgetbuddy.android.model.DataReader;
import de.lorrazo.budgetbuddy.android.synchronization.v2.SynchronizationObserver;
import de.lorrazo.budgetbuddy.android.synchronization.v2.SynchronizationService;
import de.lorrazo.budgetbuddy.common.logic.AccountEntryManager;
import de.lorrazo.budgetbuddy.common.logic.AccountManager;
import de.lorrazo.budgetbuddy.common.model.Account;

import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.SyncServerStub;

/** the sync from the server to the app, back, and its indicator */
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
	public void theFirstImportAndLaterRefreshes() throws Exception {
		String token = TestServer.webLogin("fred@example.org", "Secret123");
		String group = TestServer.configureGroup(token, "Home");
		AccountEntryManager entries = new AccountEntryManager();
		// One entry of 20 from Cash to Groceries exists on the server before the app first syncs.
		entries.createEntry(group, 20, online("Cash").id, online("Groceries").id, "Market", Calendar.getInstance().getTime(), token);
		// The credentials are stored in the settings before the start, so the sync runs with them.
		AppHost.settings("CURRENTAPPVERSION", "1.0.6", "SYNC_UN", "fred@example.org", "SYNC_PW", "Secret123");
		BudgetBuddy main = AppHost.startMain().get();
		AppHost.sync(main);

		// The first sync opens the server's group and imports its five account types and five
		// rules.
		assertEquals(group, DataReader.getInstance().GetLastOpened().global_id);
		assertEquals(5, AppHost.count("select count(*) from AccountTypes"));
		assertEquals(5, AppHost.count("select count(*) from AccountingRules"));
		AccountItem root = AppHost.account("root");
		assertEquals("19", root.global_id);
		assertTrue(root.hidden);
		AccountItem cash = AppHost.account("Cash");
		assertEquals(online("Cash").id, cash.global_id);
		// Cash is the source of the entry of 20, so its balance is -20, and it sits under Current
		// Assets by local id.
		assertEquals(-20, cash.balance, 0.001);
		assertEquals(AppHost.account("Current Assets").id, cash.parentAccountId);
		assertEquals(1, AppHost.count("select count(*) from AccountEntries where title = 'Market' and amount = 20"));
		// The movement for Cash names Groceries as its contra account, both by local id.
		assertEquals(1, AppHost.count("select count(*) from AccountMovements where accountId = " + cash.id
				+ " and contraAccountId = " + AppHost.account("Groceries").id));

		AccountManager accounts = new AccountManager();
		// The second round happens on the server: a rename, a new child under Current Assets, two
		// more entries into Groceries and the deletion of Income.
		accounts.renameAccount(group, online("Phone").id, "Mobile", token);
		accounts.createChildAccount(group, online("Current Assets").id, "Savings", token);
		entries.createEntry(group, 40, online("Savings").id, online("Groceries").id, "Move", Calendar.getInstance().getTime(), token);
		entries.createEntry(group, 5, online("Bank Accounts").id, online("Groceries").id, "Shop", Calendar.getInstance().getTime(), token);
		accounts.deleteAccount(group, online("Income").id, token);
		AppHost.sync(main);
		assertEquals(online("Mobile").id, AppHost.account("Mobile").global_id);
		assertEquals(-5, AppHost.account("Bank Accounts").balance, 0.001);
		// Groceries receives 20 + 40 + 5 = 65, while Bank Accounts at -5 and Savings at -40 are
		// the single sources of their entries.
		assertEquals(65, AppHost.account("Groceries").balance, 0.001);
		assertEquals(AppHost.account("Current Assets").id, AppHost.account("Savings").parentAccountId);
		assertEquals(-40, AppHost.account("Savings").balance, 0.001);
		// An account deleted on the server leaves no local row behind.
		assertEquals(0, AppHost.count("select count(*) from Accounts where name = 'Income'"));
		// Three entries with two movements each make 6 movements.
		assertEquals(3, AppHost.count("select count(*) from AccountEntries"));
		assertEquals(6, AppHost.count("select count(*) from AccountMovements"));
	}

	@Test
	public void changesMadeInTheAppReachTheServer() throws Exception {
		String token = TestServer.webLogin("gus@example.org", "Secret123");
		String group = TestServer.configureGroup(token, "Home");
		new AccountEntryManager().createEntry(group, 20, online("Cash").id, online("Groceries").id, "Market",
				Calendar.getInstance().getTime(), token);
		AppHost.settings("CURRENTAPPVERSION", "1.0.6", "SYNC_UN", "gus@example.org", "SYNC_PW", "Secret123");
		BudgetBuddy main = AppHost.startMain().get();
		AppHost.sync(main);

		AccountItem cash = AppHost.account("Cash");
		AccountItem wallet = new AccountItem();
		wallet.name = "Wallet";
		wallet.parentAccountId = cash.id;
		wallet.type = cash.type;
		// Local changes are made before the second sync: a new Wallet under Cash, Cash renamed, a
		// Snack booking from Wallet, Market cancelled, and a Phone bill with a three-byte receipt
		// file.
		new AccountController().addAccount(wallet);
		cash.name = "Petty cash";
		DataReader.getInstance().save(cash);
		book("Snack", 7, wallet, AppHost.account("Groceries"), false);
		AccountEntry market = (AccountEntry) DataReader.getInstance().get(new AccountEntry(),
				AppHost.count("select id from AccountEntries where title = 'Market'"));
		new AccountEntryController().deleteAccountEntry(market);
		AccountEntry phone = book("Phone bill", 30, AppHost.account("Bank Accounts"), AppHost.account("Phone"), true);
		String receipt = Config.getInstance().getReceiptFile(phone);
		try (FileOutputStream out = main.openFileOutput(receipt, 0)) {
			out.write(new byte[] { 1, 2, 3 });
		}
		// The balances are recorded so the test can show that the sync moves no money on either
		// side.
		String[] names = { "Petty cash", "Wallet", "Groceries", "Bank Accounts", "Phone" };
		double[] before = new double[names.length];
		for (int i = 0; i < names.length; i++) {
			before[i] = AppHost.account(names[i]).balance;
		}

		AppHost.sync(main);
		// After the sync the action log is empty and the local receipt file is gone.
		assertEquals(0, AppHost.count("select count(*) from Actions"));
		assertFalse(main.getFileStreamPath(receipt).exists());
		assertEquals(online("Wallet").id, AppHost.account("Wallet").global_id);
		assertEquals(AppHost.account("Petty cash").id, AppHost.account("Wallet").parentAccountId);
		// On the server the parent link goes by global id, and Wallet's parent there is Petty
		// cash.
		assertEquals(online("Petty cash").id, online("Wallet").parent);
		SyncServerStub.Group home = TestServer.stub.groups.get(group);
		int listed = 0;
		// Of the server's entries only Market is flagged deleted, only the Phone bill carries a
		// file, and three are not deleted.
		for (SyncServerStub.Entry entry : home.entries.values()) {
			listed += entry.deleted ? 0 : 1;
			assertEquals(entry.name.equals("Market"), entry.deleted);
			assertEquals(entry.name.equals("Phone bill"), entry.file != null);
		}
		assertEquals(3, listed);
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], before[i], AppHost.account(names[i]).balance, 0.001);
			assertEquals(names[i], before[i], online(names[i]).balance, 0.001);
		}
	}

	/**
	 * Books one entry whose single source and single destination each carry the full amount, with
	 * a fixed value date. The receipt flag is passed on to createAccountEntry, whose result is
	 * returned.
	 */
	static AccountEntry book(String title, double amount, AccountItem source, AccountItem destination, boolean receipt) {
		AccountEntry entry = new AccountEntry();
		entry.title = title;
		entry.amount = amount;
		entry.valueDate = "2026-03-03T12:00:00.000Z";
		Hashtable<Integer, Double> sources = new Hashtable<Integer, Double>();
		sources.put(source.id, amount);
		Hashtable<Integer, Double> destinations = new Hashtable<Integer, Double>();
		destinations.put(destination.id, amount);
		return new AccountEntryController().createAccountEntry(entry, sources, destinations, receipt);
	}

	@Test
	public void aLegacyGroupIsUploadedWholeAndReplacedByTheServersCopy() throws Exception {
		TestServer.webLogin("hugo@example.org", "Secret123");
		// The user exists on the server, and the old database is set up for the same address, so
		// the update screen copies it into a group that has no global id yet.
		AppHost.legacyDatabase("hugo@example.org");
		BudgetBuddy main = AppHost.startMain().get();
		UpdateLegacyDataActivity update = AppHost.next(main);
		AppHost.await(update::isFinishing);
		AppHost.handBack(main, update);
		assertEquals("Old book", DataReader.getInstance().GetLastOpened().name);
		assertNull(DataReader.getInstance().GetLastOpened().global_id);

		// The sync uploads the group whole: the user's active group on the server takes its name,
		// and the local group takes the server's id.
		AppHost.sync(main);
		SyncServerStub.Group online = TestServer.stub.groups.get(TestServer.stub.users.get("hugo@example.org").activeGroup);
		assertEquals("Old book", online.name);
		assertEquals(online.id, DataReader.getInstance().GetLastOpened().global_id);
		assertEquals(online("Cash").id, AppHost.account("Cash").global_id);
		assertEquals(-12, AppHost.account("Cash").balance, 0.001);
		assertEquals(12, online("Food").balance, 0.001);
		assertEquals(1, AppHost.count("select count(*) from AccountEntries where title = 'Lunch'"));
		// The app version is also stored among the user's settings on the server.
		assertEquals("1.0.6", TestServer.stub.users.get("hugo@example.org").settings.get("CURRENTAPPVERSION"));
	}

	@Test
	public void theIndicatorShowsProgressErrorsAndOffersWhatToDo() throws Exception {
		// While idle, the indicator shows the sync icon and hides the progress bar.
		BudgetBuddy main = AppHost.syncedApp("ina@example.org");
		ImageView icon = (ImageView) main.findViewById(R.id.AccountGroupImageViewSync);
		View progress = main.findViewById(R.id.AccountGroupProgressBarSyncRunning);
		assertEquals(View.VISIBLE, icon.getVisibility());
		assertEquals(View.GONE, progress.getVisibility());

		// the sync's steps run on the service's own thread: held at the fetch while the screen is read
		CountDownLatch fetching = new CountDownLatch(1), seen = new CountDownLatch(1);
		// The observer runs on the service's thread, and the latch stops that thread at
		// FETCHING_REMOTE until seen is counted down. Both waits are capped at 20 seconds, so a
		// stall fails the test instead of hanging it.
		SynchronizationObserver hold = state -> {
			if (state == SynchronizationService.State.FETCHING_REMOTE) {
				fetching.countDown();
				try {
					seen.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		};
		SynchronizationService.addObserver(hold);
		icon.performClick();
		// Advances the main looper by two seconds so the work posted by the tap runs.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertTrue(fetching.await(20, TimeUnit.SECONDS));
		AppHost.idle();
		icon = (ImageView) main.findViewById(R.id.AccountGroupImageViewSync);
		progress = main.findViewById(R.id.AccountGroupProgressBarSyncRunning);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(View.GONE, icon.getVisibility());
		seen.countDown();
		// Once the observer is released and removed, the sync finishes and the progress bar goes
		// away again.
		SynchronizationService.removeObserver(hold);
		AppHost.await(() -> main.findViewById(R.id.AccountGroupProgressBarSyncRunning).getVisibility() == View.GONE);

		Config.getInstance().saveSetting("SYNC_PW", "wrong");
		// A wrong stored password ends the sync in ERROR_LOGIN. The icon turns into the error
		// drawable, and a tap explains the failure, with the positive button opening the login
		// screen.
		AppHost.sync(main, de.lorrazo.budgetbuddy.android.synchronization.v2.SynchronizationService.State.ERROR_LOGIN);
		icon = (ImageView) main.findViewById(R.id.AccountGroupImageViewSync);
		assertEquals(android.R.drawable.stat_notify_error, shadowOf(icon.getDrawable()).getCreatedFromResId());
		icon.performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Login to the server failed"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.next(main) instanceof LoginActivity);

		Config.getInstance().saveSetting("SYNC_PW", "");
		// An empty password gives ERROR_NO_CREDENTIALS, and the neutral button of the explanation
		// opens the register screen.
		AppHost.sync(main, de.lorrazo.budgetbuddy.android.synchronization.v2.SynchronizationService.State.ERROR_NO_CREDENTIALS);
		main.findViewById(R.id.AccountGroupImageViewSync).performClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(dialog.getMessage().toString().startsWith("You have not yet connected"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertTrue(AppHost.next(main) instanceof RegisterActivity);

		// a screen that has heard no state yet starts a sync on a tap
		BudgetBuddy fresh = org.robolectric.Robolectric.buildActivity(BudgetBuddy.class).setup().get();
		fresh.findViewById(R.id.AccountGroupImageViewSync).performClick();
		java.util.List<android.content.Intent> sent = shadowOf(fresh.getApplication()).getBroadcastIntents();
		// The trigger is the last broadcast sent, with the action ACTION_TRIGGERUPDATE.
		assertEquals(SynchronizationService.ACTION_TRIGGERUPDATE, sent.get(sent.size() - 1).getAction());
	}
}
