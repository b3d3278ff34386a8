/*
 * Checks the bookkeeping core that the screens build on. It covers balances after bookings and
 * after a cancellation, the action log that saving and deleting write, label lookup, the action
 * menus of each view, the conversion between public and private ids, and settings. group() builds
 * one group holding a root and three child accounts of different types, plus one rule from the
 * assets type to the expenses type. It then empties Actions, so each test starts from the same
 * accounts and a zero action count.
 */
package de.lorrazo.budgetbuddy.android;

import static org.junit.Assert.*;

import de.lorrazo.budgetbuddy.android.helpers.Config;
import de.lorrazo.budgetbuddy.android.helpers.JSONHelper;
import de.lorrazo.budgetbuddy.android.logic.AccountEntryController;
import de.lorrazo.budgetbuddy.android.logic.AccountTypeController;
import de.lorrazo.budgetbuddy.android.logic.AccountingRuleController;
import de.lorrazo.budgetbuddy.android.logic.ActionManager;
import de.lorrazo.budgetbuddy.android.model.AccountEntry;
import de.lorrazo.budgetbuddy.android.model.AccountGroupItem;
import de.lorrazo.budgetbuddy.android.model.AccountItem;
import de.lorrazo.budgetbuddy.android.model.AccountMovementItem;
import de.lorrazo.budgetbuddy.android.model.AccountTypeItem;
import de.lorrazo.budgetbuddy.android.model.BBResourceManager;
import de.lorrazo.budgetbuddy.android.model.DataReader;

import java.util.HashMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** the rules that the bookkeeping screens rest on */
@RunWith(RobolectricTestRunner.class)
public class BookkeepingRulesTest {

	private AccountItem cash, food, salary, root;
	private DataReader reader;

	@Before
	public void group() throws Exception {
		AppHost.reset();
		// The stored currency EUR is what later makes formatMoney print the euro sign.
		AppHost.settings("CURRENTAPPVERSION", "1.0.6", "globalCurrency", "EUR");
		AppHost.startMain();
		reader = DataReader.getInstance();
		AccountGroupItem group = new AccountGroupItem();
		group.name = "Book";
		// Passing false saves without logging an action, as the zero Actions count after account()
		// in the second test shows.
		reader.save(group, false);
		AccountTypeController types = new AccountTypeController();
		types.logAction = false;
		AccountTypeItem assets = types.createAccountType(group, null, "current assets", null);
		AccountTypeItem expenses = types.createAccountType(group, null, "expenses", null);
		AccountTypeItem income = types.createAccountType(group, null, "income", null);
		AccountingRuleController rules = new AccountingRuleController();
		rules.logAction = false;
		// This is the only rule, from current assets to expenses; income has none, which the first
		// test uses for a booking that matches no rule.
		rules.createAccountingRule(group, assets, expenses, false, true);
		// The root has parent 0 and type 0 and becomes the parent of the three accounts below.
		root = account("root", 0, 0, group.id);
		reader.reset();
		cash = account("Cash", root.id, assets.id, group.id);
		food = account("Food", root.id, expenses.id, group.id);
		salary = account("Salary", root.id, income.id, group.id);
		// Clears whatever setup logged, so action counts in the tests start at zero.
		reader.GetDB().execSQL("delete from Actions");
	}

	/**
	 * The save fills in account.id, which callers pass on as a parent id or use in queries.
	 */
	private AccountItem account(String name, int parent, int type, int group) {
		AccountItem account = new AccountItem();
		account.name = name;
		account.parentAccountId = parent;
		account.type = type;
		account.accountGroupId = group;
		reader.save(account, false);
		return account;
	}

	/**
	 * Reads the stored balance through a copy loaded by id rather than from the field of the
	 * test's own object.
	 */
	private double balance(AccountItem account) {
		return ((AccountItem) reader.get(new AccountItem(), account.id)).balance;
	}

	/**
	 * The order is cash, food, salary, matching every expected array below.
	 */
	private double[] balances() {
		return new double[] { balance(cash), balance(food), balance(salary) };
	}

	@Test
	public void bookingByTheDirectRuleTheOppositeRuleBackwardsOrNoRuleAndReversing() throws Exception {
		// The source loses and the destination gains: 10 from cash to food gives -10, 10, 0.
		AccountEntry shopping = SyncTest.book("Shopping", 10, cash, food, false);
		assertArrayEquals(new double[] { -10, 10, 0 }, balances(), 0.001);
		// Booking against the rule's direction, from food to cash, is accepted and moves 4 back:
		// -6, 6, 0.
		SyncTest.book("Refund", 4, food, cash, false);
		assertArrayEquals(new double[] { -6, 6, 0 }, balances(), 0.001);
		// Salary and cash have no rule between them, yet 3 still moves: cash -6 + 3 = -3, salary
		// -3. Both accounts are passed as copies reloaded from the database.
		SyncTest.book("Pay", 3, (AccountItem) reader.get(new AccountItem(), salary.id), (AccountItem) reader.get(new AccountItem(), cash.id), false);
		assertArrayEquals(new double[] { -3, 6, -3 }, balances(), 0.001);

		double[] before = balances();
		AccountEntry booked = (AccountEntry) reader.get(new AccountEntry(), shopping.id);
		// Deleting the shopping entry of 10 undoes it in the balances: cash -3 + 10 = 7, food 6 -
		// 10 = -4, salary unchanged.
		new AccountEntryController().deleteAccountEntry(booked);
		assertArrayEquals(new double[] { before[0] + 10, before[1] - 10, before[2] }, balances(), 0.001);
		// Deleting one entry leaves two rows flagged deleted = 1.
		assertEquals(2, AppHost.count("select count(*) from AccountEntries where deleted = 1"));
	}

	@Test
	public void savingAndDeletingLogActionsUnderTheDerivedTableNames() throws Exception {
		AccountItem wallet = account("Wallet", cash.id, cash.type, cash.accountGroupId);
		assertEquals(1, AppHost.count("select count(*) from Accounts where name = 'Wallet'"));
		assertEquals(0, AppHost.count("select count(*) from Actions"));
		wallet.name = "Purse";
		// The one-argument save and delete both log, giving one action row each with actionType 2
		// and 3 for the wallet's id.
		reader.save(wallet);
		reader.delete(wallet);
		// Deleting a type that was never saved adds no action, so the total stays at 2.
		reader.delete(new AccountTypeItem());
		assertEquals(1, AppHost.count("select count(*) from Accounts where name = 'Purse'"));
		assertEquals(1, AppHost.count("select count(*) from Actions where recourceType = 4 and actionType = 2 and resourceId = " + wallet.id));
		assertEquals(1, AppHost.count("select count(*) from Actions where recourceType = 4 and actionType = 3 and resourceId = " + wallet.id));
		assertEquals(2, AppHost.count("select count(*) from Actions"));

		// One booking writes one entry and two movements, with action counts that match: 1 under
		// recourceType 5 and 2 under recourceType 6.
		AccountEntry entry = SyncTest.book("Shopping", 1, cash, food, false);
		assertEquals(1, AppHost.count("select count(*) from AccountEntries where id = " + entry.id));
		assertEquals(2, AppHost.count("select count(*) from AccountMovements where accountEntryId = " + entry.id));
		assertEquals(1, AppHost.count("select count(*) from Actions where recourceType = 5 and actionType = 1"));
		assertEquals(2, AppHost.count("select count(*) from Actions where recourceType = 6 and actionType = 1"));
		reader.GetDB().execSQL("update AccountEntries set global_id = 'g7' where id = " + entry.id);
		// A lookup by string goes by global_id; saving the found copy updates the same row, so the
		// table still holds one entry.
		AccountEntry found = (AccountEntry) reader.get(new AccountEntry(), "g7");
		found.title = "Groceries";
		reader.save(found, false);
		assertEquals(1, AppHost.count("select count(*) from AccountEntries where global_id = 'g7' and title = 'Groceries'"));
		assertEquals(1, AppHost.count("select count(*) from AccountEntries"));
		AccountMovementItem movement = new AccountMovementItem();
		movement.valueDate = null;
		// A movement with a null value date is not stored, so its id stays -1.
		reader.save(movement);
		assertEquals(-1, movement.id);
	}

	@Test
	public void labelsByNameWithTheRawNameAsFallback() {
		BBResourceManager labels = BBResourceManager.getInstance();
		AccountItem account = new AccountItem();
		// An account with no name is labelled All accounts, the same text the main screen's parent
		// spinner shows first.
		assertEquals("All accounts", labels.GetString(account));
		account.name = "Opening Balance";
		assertEquals("Opening Balance", account.getLocalizedName());
		account.name = "Cash Box";
		assertEquals("Cash Box", labels.GetString(account));
		AccountTypeItem type = new AccountTypeItem();
		type.name = "adjustment account";
		assertEquals("Adjustment account", type.getLocalizedName());
		assertEquals("Show subaccounts", labels.GetString("show subaccounts", "action"));
		// Keys without a label come back unchanged, with or without a category.
		assertEquals("fly", labels.GetString("fly", "action"));
		assertEquals("No login credentials are stored.", labels.GetString("mes_error_synchronization_nologincredentials_t"));
		assertEquals("nothing", labels.GetString("nothing"));
	}

	@Test
	public void theActionsOfEachView() {
		ActionManager actions = ActionManager.getInstance();
		// The root, which has child accounts, and cash, after a booking, differ only in their
		// first action id.
		assertEquals(new TreeSet<Integer>(java.util.Arrays.asList(5000, 5002, 5003, 5004)),
				new TreeSet<Integer>(actions.getActions(R.id.budgetList_gridview, root).keySet()));
		SyncTest.book("Shopping", 1, cash, food, false);
		assertEquals(new TreeSet<Integer>(java.util.Arrays.asList(5001, 5002, 5003, 5004)),
				new TreeSet<Integer>(actions.getActions(R.id.budgetList_gridview, cash).keySet()));
		assertEquals(new TreeSet<Integer>(java.util.Arrays.asList(5000, 5005)),
				new TreeSet<Integer>(actions.getActions(R.id.chooseAccountList, root).keySet()));
		assertEquals(new TreeSet<Integer>(java.util.Arrays.asList(5005)),
				new TreeSet<Integer>(actions.getActions(R.id.chooseAccountList, cash).keySet()));
		HashMap<Integer, String> entryActions = actions.getActions(R.id.budget_gridview, null);
		assertEquals("[Cancel entry, Show details]", actions.sortLocalizedActions(entryActions).toString());
		// The id is found through the shown label; an unknown label gives 0.
		assertEquals(9001, actions.getIdByLocalizedName(entryActions, "Cancel entry"));
		assertEquals(0, actions.getIdByLocalizedName(entryActions, "Fly"));
		assertEquals("[Choose new account, Switch accounts]", actions.sortLocalizedActions(
				actions.getActions(R.id.newAccountEntryButtonChooseSourceAccount, null)).toString());
		assertTrue(actions.getActions(R.id.helpWebview, null).isEmpty());
	}

	@Test
	public void publicAndPrivateIds() {
		// Type 1 gives the bare id, types 2 to 5 put the group id, an underscore and a letter in
		// front, and type 6 gives an empty string.
		assertEquals("7", JSONHelper.toPublicId(1, 7, 3));
		assertEquals("3_t7", JSONHelper.toPublicId(2, 7, 3));
		assertEquals("3_r7", JSONHelper.toPublicId(3, 7, 3));
		assertEquals("3_a7", JSONHelper.toPublicId(4, 7, 3));
		assertEquals("3_e7", JSONHelper.toPublicId(5, 7, 3));
		assertEquals("", JSONHelper.toPublicId(6, 7, 3));
		// Only the trailing number counts, so 7_e12 gives 12 and x5 gives 5.
		assertEquals(12, JSONHelper.toPrivateId("7_e12"));
		assertEquals(5, JSONHelper.toPrivateId("x5"));
	}

	@Test
	public void settingsAndTheMoneyFormat() throws Exception {
		Config config = Config.getInstance();
		assertEquals("", config.getSetting("showHidden"));
		assertFalse(config.getBooleanSetting("showHidden"));
		config.saveSetting("showHidden", "true");
		config.saveSetting("showHidden", "false");
		config.saveSetting("showDisabled", "true");
		// Clearing the private static instance makes getInstance build a new Config, so the checks
		// below read what was stored; the later saveSetting of false won over true.
		java.lang.reflect.Field instance = Config.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		config = Config.getInstance();
		assertFalse(config.getBooleanSetting("showHidden"));
		assertTrue(config.getBooleanSetting("showDisabled"));
		assertEquals("€1,234.50", config.formatMoney(1234.5, null));
		// The minus sign goes before the currency symbol.
		assertEquals("-€0.25", config.formatMoney(-0.25, cash));
		// Receipt file names join the open group's id, _e, the entry id and .jpg.
		assertEquals(reader.GetLastOpened().id + "_e9.jpg", config.getReceiptFile(9));
		// createJSON exports the settings under the server's keys: showHidden as SHOWHIDDEN,
		// showDisabled as SHOWDEACTIVE and globalCurrency as CURRENCY.
		JSONArray all = config.createJSON("42").getJSONArray("AllSettings");
		HashMap<String, String> keys = new HashMap<String, String>();
		for (int i = 0; i < all.length(); i++) {
			keys.put(all.getJSONObject(i).optString("key"), all.getJSONObject(i).optString("value"));
		}
		assertEquals("EUR", keys.get("CURRENCY"));
		assertEquals("true", keys.get("SHOWDEACTIVE"));
		assertEquals("false", keys.get("SHOWHIDDEN"));
		assertEquals("42", config.createJSON("42").getString("AccountGroupId"));
	}
}
