package de.lorrazo.budgetbuddy.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.lorrazo.budgetbuddy.TestServer;
import de.lorrazo.budgetbuddy.android.helpers.Config;
import de.lorrazo.budgetbuddy.android.model.AccountItem;

import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** account details, entry details, cancelling, new, chosen and renamed accounts */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

	/**
	 * The synced app's main activity; each test navigates from its account list.
	 */
	private BudgetBuddy main;

	@Before
	public void start() throws Exception {
		// Runs first, so that no static instance from the previous test's app survives into this
		// one.
		AppHost.reset();
		TestServer.start();
		main = AppHost.bookkeepingApp("max@example.org");
	}

	@After
	public void stop() {
		TestServer.stop();
	}

	private ListView list() {
		return (ListView) main.findViewById(R.id.budgetList_gridview);
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Reaches Cash through the subaccounts of Current Assets and opens its transactions; next
	 * builds the activity that this last choice started.
	 */
	private AccountDetailActivity cashDetails() throws Exception {
		AppHost.tap(list(), "Current Assets");
		AppHost.choose("Show subaccounts");
		AppHost.tap(list(), "Cash");
		AppHost.choose("Show transactions");
		return AppHost.next(main);
	}

	/**
	 * Counts the Actions rows that match the given condition.
	 */
	private static int actions(String sql) {
		return AppHost.count("select count(*) from Actions where " + sql);
	}

	@Test
	public void accountDetailsWithTheirEntriesAndRename() throws Exception {
		AccountDetailActivity details = cashDetails();
		assertEquals("Cash", text(details, R.id.BudgetScreenLabelbudgetName));
		// Both entries take money out of Cash: 20 + 5 gives -$25.00.
		assertEquals("-$25.00", text(details, R.id.AccountScreenLabelBalance));
		assertEquals("Current assets", text(details, R.id.AccountScreenLabelAccountType));
		ListView entries = (ListView) details.findViewById(R.id.budget_gridview);
		assertEquals(Arrays.asList("Kiosk", "Market"), AppHost.rows(entries));

		AppHost.tap(entries, "Market");
		// A row tap opens a dialog of exactly these two choices; it is dismissed so later lookups
		// of the latest dialog see a new one.
		assertEquals(Arrays.asList("Cancel entry", "Show details"), Arrays.asList(Arrays.stream(
				shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getItems()).map(Object::toString).toArray()));
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// The menu item with id 203 starts the rename screen that the next line builds.
		details.onOptionsItemSelected(new RoboMenuItem(203));
		ModifyAccountActivity rename = AppHost.next(details);
		assertEquals("Cash", text(rename, R.id.modifyAccountAccountName));
		((EditText) rename.findViewById(R.id.modifyAccountAccountName)).setText("");
		// An empty name is refused with a toast, and the screen stays open.
		rename.findViewById(R.id.modifyAccountButtonOK).performClick();
		AppHost.await(() -> "Please check your input.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(rename.isFinishing());
		((EditText) rename.findViewById(R.id.modifyAccountAccountName)).setText("Wallet");
		rename.findViewById(R.id.modifyAccountButtonOK).performClick();
		assertTrue(rename.isFinishing());
		// Without handing the result back, the details screen would keep showing the old name.
		AppHost.handBack(details, rename);
		assertEquals("Wallet", text(details, R.id.BudgetScreenLabelbudgetName));
		// Exactly one matching row is recorded for the renamed account's id.
		assertEquals(1, actions("recourceType = 4 and actionType = 2 and resourceId = " + AppHost.account("Wallet").id));
	}

	@Test
	public void entryDetailsAndCancellingAnEntry() throws Exception {
		AccountDetailActivity details = cashDetails();
		ListView entries = (ListView) details.findViewById(R.id.budget_gridview);
		AppHost.tap(entries, "Market");
		AppHost.choose("Show details");
		AccountEntryDetailActivity entry = AppHost.next(details);
		// Market's values as bookkeepingApp created them: amount 20, from Cash to Groceries.
		assertEquals("Mar 3, 2026", text(entry, R.id.accountEntryTextViewValueDate));
		assertEquals("$20.00", text(entry, R.id.accountEntryTextViewAmount));
		assertEquals("Cash", text(entry, R.id.accountEntryTextViewSourceAccount));
		assertEquals("Groceries", text(entry, R.id.accountEntryTextViewDestinationAccount));
		// No receipt file exists yet, so the receipt button is hidden.
		assertEquals(View.INVISIBLE, entry.findViewById(R.id.accountEntryTextReceiptImageButton).getVisibility());

		Intent again = entry.getIntent();
		// Writes a file under the name Config gives this entry's receipt, then rebuilds the screen
		// from the same intent, so the button becomes visible.
		try (FileOutputStream out = main.openFileOutput(Config.getInstance().getReceiptFile(
				(de.lorrazo.budgetbuddy.android.model.AccountEntry) again.getSerializableExtra("accountEntry")), 0)) {
			out.write(new byte[] { 1, 2, 3 });
		}
		entry = Robolectric.buildActivity(AccountEntryDetailActivity.class, again).setup().get();
		assertEquals(View.VISIBLE, entry.findViewById(R.id.accountEntryTextReceiptImageButton).getVisibility());

		// Uses the details screen's list again, which still shows Market.
		AppHost.tap(entries, "Market");
		AppHost.choose("Cancel entry");
		DeleteAccountEntryActivity cancel = AppHost.next(details);
		assertTrue(cancel.isFinishing());
		AppHost.handBack(details, cancel);
		// Cancelling Market's 20 leaves Cash at -5, and Groceries at 25 - 20 = 5.
		assertEquals("-$5.00", text(details, R.id.AccountScreenLabelBalance));
		assertEquals(Arrays.asList("Kiosk"), AppHost.rows((ListView) details.findViewById(R.id.budget_gridview)));
		assertEquals(5, AppHost.account("Groceries").balance, 0.001);
		// The cancellation is stored as a deleted entry titled after the cancelled one.
		assertEquals(1, AppHost.count("select count(*) from AccountEntries where deleted = 1 and title = 'Cancellation: Market'"));
		assertEquals(1, actions("recourceType = 5 and actionType = 3"));
		assertEquals(1, actions("recourceType = 5 and actionType = 1"));
	}

	@Test
	public void createAndChooseAccounts() throws Exception {
		AppHost.tap(list(), "Expenses");
		AppHost.choose("Add subaccount");
		CreateAccountActivity create = AppHost.next(main);
		assertEquals("Expenses", ((Button) create.findViewById(R.id.newAccountChooseParentAccountButton)).getText().toString());
		// The name is still empty, so OK is refused.
		create.findViewById(R.id.newAccountButtonOK).performClick();
		AppHost.await(() -> "Please check your input.".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) create.findViewById(R.id.newAccountAccountName)).setText("Rent");
		create.findViewById(R.id.newAccountButtonOK).performClick();
		assertTrue(create.isFinishing());
		AccountItem rent = AppHost.account("Rent");
		// A subaccount takes its parent's id and type.
		assertEquals(AppHost.account("Expenses").id, rent.parentAccountId);
		assertEquals(AppHost.account("Expenses").type, rent.type);
		assertEquals(1, actions("recourceType = 4 and actionType = 1 and resourceId = " + rent.id));

		// Clears the earlier toast, so the next await can only pass on a new toast with the same
		// text.
		ShadowToast.reset();
		// With a null parent extra, even a named account is refused until a parent is chosen.
		create = Robolectric.buildActivity(CreateAccountActivity.class,
				new Intent().putExtra("parentAccount", (Serializable) null)).setup().get();
		((EditText) create.findViewById(R.id.newAccountAccountName)).setText("Savings");
		create.findViewById(R.id.newAccountButtonOK).performClick();
		AppHost.await(() -> "Please check your input.".equals(ShadowToast.getTextOfLatestToast()));
		create.findViewById(R.id.newAccountChooseParentAccountButton).performClick();
		ChooseAccountActivity chooser = AppHost.next(create);
		ListView accounts = (ListView) chooser.findViewById(R.id.chooseAccountList);
		// At the top level there is no parent to go back to, so the spinner is hidden.
		assertEquals(View.INVISIBLE, chooser.findViewById(R.id.chooseAccountBackToParentSpinner).getVisibility());
		AppHost.tap(accounts, "Current Assets");
		AppHost.choose("Show subaccounts");
		accounts = (ListView) chooser.findViewById(R.id.chooseAccountList);
		// Chooser rows show name and balance; Bank Accounts holds the Salary of 100.
		assertEquals(Arrays.asList("Bank Accounts $100.00", "Cash -$25.00"), AppHost.rows(accounts));
		((Spinner) chooser.findViewById(R.id.chooseAccountBackToParentSpinner)).setSelection(0);
		// Lets the spinner's selection listener run; at the top level the list holds five
		// accounts.
		AppHost.idle();
		accounts = (ListView) chooser.findViewById(R.id.chooseAccountList);
		assertEquals(5, accounts.getAdapter().getCount());
		AppHost.tap(accounts, "Current Assets");
		AppHost.choose("Select");
		// Select finishes the chooser with result code 1, which handBack then delivers to the
		// create screen.
		assertEquals(1, shadowOf(chooser).getResultCode());
		AppHost.handBack(create, chooser);
		((EditText) create.findViewById(R.id.newAccountAccountName)).setText("Savings");
		create.findViewById(R.id.newAccountButtonOK).performClick();
		// The chosen account, Current Assets, becomes Savings' parent.
		assertEquals(AppHost.account("Current Assets").id, AppHost.account("Savings").parentAccountId);
	}
}
