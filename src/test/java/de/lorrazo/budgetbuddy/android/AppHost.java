package de.lorrazo.budgetbuddy.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import de.lorrazo.budgetbuddy.android.synchronization.v2.SynchronizationService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part that Robolectric leaves out: it builds the activities and the service that the
 * app asks for, hands results back and runs the main looper.
 */
public final class AppHost {

	/** static singletons live across tests in one JVM: each test starts from a fresh app */
	public static void reset() throws Exception {
		for (String name : new String[] { "model.DataReader", "helpers.Config", "model.BBResourceManager",
				"logic.NotificationManager", "BudgetBuddy" }) {
			java.lang.reflect.Field field = Class.forName("de.lorrazo.budgetbuddy.android." + name)
					.getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
		java.lang.reflect.Field state = SynchronizationService.class.getDeclaredField("sCurrentState");
		state.setAccessible(true);
		state.set(null, SynchronizationService.State.STOPPED);
		java.lang.reflect.Field lastCheck = de.lorrazo.budgetbuddy.android.logic.UCCUpdateCheck.class.getDeclaredField("lastCheck");
		lastCheck.setAccessible(true);
		lastCheck.set(null, 0L);
	}

	/** settings as the app stores them, written before it starts */
	public static void settings(String... keysAndValues) {
		android.database.sqlite.SQLiteDatabase db = new de.lorrazo.budgetbuddy.android.model.BBSQLiteHelper(
				RuntimeEnvironment.getApplication(), "bb_database", null, 3).getWritableDatabase();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			android.content.ContentValues values = new android.content.ContentValues();
			values.put("token", keysAndValues[i]);
			values.put("value", keysAndValues[i + 1]);
			db.insertWithOnConflict("Settings", null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
		}
		db.close();
	}

	/**
	 * a user whose online group the web component configured from the template, logged in on a
	 * fresh app that then synchronized once; answers the main activity
	 */
	public static BudgetBuddy syncedApp(String user) {
		String token = de.lorrazo.budgetbuddy.TestServer.webLogin(user, "Secret123");
		de.lorrazo.budgetbuddy.TestServer.configureGroup(token, "Home");
		settings("CURRENTAPPVERSION", "1.0.6", "SYNC_UN", user, "SYNC_PW", "Secret123");
		BudgetBuddy main = startMain().get();
		sync(main);
		return main;
	}

	/**
	 * a synced group with two entries on Cash and one on Bank Accounts, as the sync writes them;
	 * answers the main activity
	 */
	public static BudgetBuddy bookkeepingApp(String user) {
		String token = de.lorrazo.budgetbuddy.TestServer.webLogin(user, "Secret123");
		String group = de.lorrazo.budgetbuddy.TestServer.configureGroup(token, "Home");
		de.lorrazo.budgetbuddy.common.model.Account root = new de.lorrazo.budgetbuddy.common.logic.AccountManager()
				.listAccounts(group, token);
		java.util.HashMap<String, String> ids = new java.util.HashMap<String, String>();
		for (de.lorrazo.budgetbuddy.common.model.Account top : root.getChildAccounts()) {
			ids.put(top.getName(), top.getId());
			for (de.lorrazo.budgetbuddy.common.model.Account child : top.getChildAccounts()) {
				ids.put(child.getName(), child.getId());
			}
		}
		de.lorrazo.budgetbuddy.common.logic.AccountEntryManager entries = new de.lorrazo.budgetbuddy.common.logic.AccountEntryManager();
		java.util.Calendar date = java.util.Calendar.getInstance();
		date.set(2026, java.util.Calendar.MARCH, 3, 10, 0);
		entries.createEntry(group, 20, ids.get("Cash"), ids.get("Groceries"), "Market", date.getTime(), token);
		date.set(2026, java.util.Calendar.MARCH, 5, 10, 0);
		entries.createEntry(group, 5, ids.get("Cash"), ids.get("Groceries"), "Kiosk", date.getTime(), token);
		entries.createEntry(group, 100, ids.get("Income"), ids.get("Bank Accounts"), "Salary", date.getTime(), token);
		settings("CURRENTAPPVERSION", "1.0.6", "SYNC_UN", user, "SYNC_PW", "Secret123");
		BudgetBuddy main = startMain().get();
		sync(main);
		return main;
	}

	/** taps the item of that label in the latest dialog's list */
	public static void choose(String label) {
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().equals(label)) {
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError(label + " not in " + java.util.Arrays.toString(items));
	}

	/** the labels of the rows that a list shows */
	public static java.util.List<String> rows(android.widget.ListView list) {
		java.util.List<String> rows = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			rows.add(item instanceof java.util.Map ? ((java.util.Map<?, ?>) item).get("name") + " " + ((java.util.Map<?, ?>) item).get("balance")
					: ((android.database.Cursor) item).getString(((android.database.Cursor) item).getColumnIndex("title")));
		}
		return rows;
	}

	/** taps the row of the list that starts with that text */
	public static void tap(android.widget.ListView list, String row) {
		int position = -1;
		java.util.List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).startsWith(row)) {
				position = i;
			}
		}
		if (position < 0) {
			throw new AssertionError(row + " not in " + rows);
		}
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		idle();
	}

	/** what the sync icon and the app's own triggers do: a sync, run until it finished */
	public static void sync(Activity main) {
		sync(main, SynchronizationService.State.FINISHED);
	}

	/** a sync, run until the service reports that state */
	public static void sync(Activity main, SynchronizationService.State until) {
		final SynchronizationService.State[] last = new SynchronizationService.State[1];
		de.lorrazo.budgetbuddy.android.synchronization.v2.SynchronizationObserver observer = state -> last[0] = state;
		SynchronizationService.addObserver(observer);
		try {
			main.sendBroadcast(new Intent(SynchronizationService.ACTION_TRIGGERUPDATE));
			await(() -> last[0] == until);
		} finally {
			SynchronizationService.removeObserver(observer);
		}
	}

	/** the local account of that name */
	public static de.lorrazo.budgetbuddy.android.model.AccountItem account(String name) throws Exception {
		return (de.lorrazo.budgetbuddy.android.model.AccountItem) de.lorrazo.budgetbuddy.android.model.DataReader
				.getInstance().getFromDB(new de.lorrazo.budgetbuddy.android.model.AccountItem(),
						"select * from Accounts where name = ?", new String[] { name }).getFirst();
	}

	public static int count(String sql) {
		android.database.Cursor cursor = de.lorrazo.budgetbuddy.android.model.DataReader.getInstance().rawQuery(sql, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/** an old "bb_db" database as the previous version left it: one book, not yet on the server */
	public static void legacyDatabase(String user) {
		android.database.sqlite.SQLiteDatabase db = new de.lorrazo.budgetbuddy.android.model.BBSQLiteHelper(
				RuntimeEnvironment.getApplication(), "bb_db", null, 3).getWritableDatabase();
		String date = "2026-03-03T12:00:00.000Z";
		String[] rows = { "insert into AccountGroups (id, name) values (1, 'Old book')",
				"insert into AccountTypes (id, name, parentType) values (1, 'current assets', 0)",
				"insert into AccountTypes (id, name, parentType) values (2, 'expenses', 0)",
				"insert into AccountingRules values (1, null, 1, 2, 0, 1)",
				"insert into Accounts values (1, null, 'root', 0, 0, 1, 1, 0, 0)",
				"insert into Accounts values (2, null, 'Cash', -12, 0, 0, 1, 1, 1)",
				"insert into Accounts values (3, null, 'Food', 12, 0, 0, 1, 1, 2)",
				"insert into AccountEntries values (1, null, 'Lunch', '" + date + "', '" + date + "', 12, 1, 0)",
				"insert into AccountMovements values (1, null, 2, 1, -12, '" + date + "', 3)",
				"insert into AccountMovements values (2, null, 3, 1, 12, '" + date + "', 2)",
				"insert into Actions (recourceType, resourceId, actionType) values (1, 1, 1), (2, 1, 1), (2, 2, 1), "
						+ "(3, 1, 1), (4, 1, 1), (4, 2, 1), (4, 3, 1), (5, 1, 1), (6, 1, 1), (6, 2, 1)",
				"insert into Settings values ('CURRENTAPPVERSION', '1.0.6'), ('SYNC_UN', '" + user + "'), ('SYNC_PW', 'Secret123')" };
		for (String row : rows) {
			db.execSQL(row);
		}
		db.close();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** runs the main looper, with its delayed messages, until the condition holds */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		idle();
	}

	/** the main activity, with the service that it starts and the window focus that its observer wants */
	public static ActivityController<BudgetBuddy> startMain() {
		ActivityController<BudgetBuddy> controller = Robolectric.buildActivity(BudgetBuddy.class).setup();
		controller.windowFocusChanged(true);
		startServices();
		idle();
		return controller;
	}

	public static void startServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (started.getComponent().getClassName().equals(SynchronizationService.class.getName())) {
				Robolectric.buildService(SynchronizationService.class, started).create();
			}
		}
	}

	/** builds the activity that the given one started for a result */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) throws Exception {
		idle();
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		Class<T> type = (Class<T>) Class.forName(started.intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, started.intent).setup().get();
		idle();
		return activity;
	}

	/** hands a finished activity's result back to the one that started it */
	public static void handBack(Activity from, Activity finished) {
		ShadowActivity shadow = shadowOf(finished);
		shadowOf(from).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
		idle();
	}
}
