/*
 * Shows one account's name, formatted balance and type, plus a list of its entries built by
 * AccountGridAdapter. Tapping an entry opens an action dialog that can start the entry detail
 * screen or the delete screen, and the options menu can start account editing. Every sub-activity
 * result triggers a reload of the account from DataReader and a full rebuild of the screen through
 * init(), so the balance and list reflect any change. The list's cursor is held in a field so each
 * rebuild and onDestroy can close it.
 */
package de.lorrazo.budgetbuddy.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.lorrazo.budgetbuddy.android.helpers.Config;
import de.lorrazo.budgetbuddy.android.logic.ActionManager;
import de.lorrazo.budgetbuddy.android.model.AccountEntry;
import de.lorrazo.budgetbuddy.android.model.AccountGridAdapter;
import de.lorrazo.budgetbuddy.android.model.AccountItem;
import de.lorrazo.budgetbuddy.android.model.AccountTypeItem;
import de.lorrazo.budgetbuddy.android.model.DataReader;
import de.lorrazo.budgetbuddy.android.view.DialogManager;
import de.lorrazo.budgetbuddy.android.view.MenuManager;
import de.lorrazo.common.log.Log;

import java.util.HashMap;

public class AccountDetailActivity extends Activity {

	/**
	 * Request code for the entry detail screen; onActivityResult does not check request codes, so
	 * every return reloads in the same way.
	 */
	private static final int SUBACTIVITY_ACCOUNTENTRYDETAIL = 1000;

	private final static Log LOG = Log
			.getLogger(AccountDetailActivity.class.getSimpleName());

	/**
	 * Taken from the "account" intent extra on first creation and replaced by a fresh database
	 * copy after a restore or a sub-activity result.
	 */
	private AccountItem account = null;
	/**
	 * Cursor behind the current list adapter; kept only so it can be closed when the list is
	 * rebuilt or the activity is destroyed.
	 */
	private Cursor cursor = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a fresh start account is still null, so this always reads the intent extra; init()
		// then needs a non-null account.
		if (account == null) {
			account = (AccountItem) getIntent().getExtras().get("account");
		}
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The saved copy may hold a stale balance, so it is only used for its id and replaced
		// below by a fresh read.
		account = (AccountItem) savedInstanceState.getSerializable("account");
		try {
			account = (AccountItem) DataReader.getInstance().get(
					new AccountItem(), account.getId());
		} catch (Exception e) {
			// If the reload fails, the deserialized copy from the bundle stays in use and init()
			// still runs.
			LOG.throwing(e);
		}
		init();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		outState.putSerializable("account", account);
	}

	private void init() {
		// init() runs again after every restore and sub-activity result; the old cursor is closed
		// here before a new adapter replaces it.
		if (cursor != null) {
			cursor.close();
		}
		setContentView(R.layout.accountlayout);
		TextView budgetName = (TextView) findViewById(R.id.BudgetScreenLabelbudgetName);
		budgetName.setText(account.getLocalizedName());
		TextView balance = (TextView) findViewById(R.id.AccountScreenLabelBalance);
		// The account itself is passed to formatMoney, unlike the entry screen, which passes null.
		balance.setText("" + Config.getInstance().formatMoney(account.balance, account));

		TextView typeText = (TextView) findViewById(R.id.AccountScreenLabelAccountType);

		AccountTypeItem type = new AccountTypeItem();
		// The account only stores a type id, so the type row is loaded to get its localized name.
		AccountTypeItem typeItem = (AccountTypeItem) DataReader.getInstance()
				.get(type, account.type);
		typeText.setText("" + typeItem.getLocalizedName());

		ListView listView = (ListView) findViewById(R.id.budget_gridview);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view,
					final int position, final long id) {
				int selAccountId = position;

				// The clicked position indexes the adapter's cursor; column 0 of that row is read
				// as the account entry id used to load the full entry.
				int accountEntryId = ((Cursor) ((CursorAdapter) parent
						.getAdapter()).getItem(selAccountId)).getInt(0);
				final AccountEntry entry = (AccountEntry) DataReader.getInstance().get(
						new AccountEntry(), accountEntryId);

				AlertDialog.Builder builder = new AlertDialog.Builder(AccountDetailActivity.this);
				builder.setTitle(R.string.actions);
				final ActionManager actions = ActionManager.getInstance();

				// Actions offered for entries in this list; passing null means no specific account
				// narrows the set.
				final HashMap<Integer, String> availableActions = actions.getActions(
						R.id.budget_gridview, null);
				final String[] actionArray = actions.sortLocalizedActions(availableActions)
						.toArray(new String[1]);
				builder.setItems(actionArray, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog only knows the localized labels, so the chosen label is
						// mapped back to its numeric action id.
						int actionId = actions.getIdByLocalizedName(availableActions,
								actionArray[which]);
						switch (actionId) {
						// Showing details opens the read-only detail view of the entry.
						case ActionManager.Actions.SHOW_TRANSACTION_DETAILS: {
							Intent entryIntent = new Intent(AccountDetailActivity.this,
									AccountEntryDetailActivity.class);
							entryIntent.putExtra("accountEntry", entry);
							startActivityForResult(entryIntent,
									SUBACTIVITY_ACCOUNTENTRYDETAIL);
						}
							break;
						// Cancelling opens the delete screen; its result also lands in
						// onActivityResult, which reloads the account.
						case ActionManager.Actions.CANCEL_TRANSACTION: {
							Intent deleteIntent = new Intent(AccountDetailActivity.this,
									DeleteAccountEntryActivity.class);
							deleteIntent.putExtra("entry", entry);
							startActivityForResult(deleteIntent, 123457);
						}
							break;

						}

					}
				});
				builder.show();

			}

		});

		AccountGridAdapter gridAdapter = AccountGridAdapter.fromBudget(account, this);

		initList(gridAdapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any child screen may have changed entries or the account, so the account is re-read by
		// id before the screen is rebuilt.
		account = (AccountItem) DataReader.getInstance().get(new AccountItem(), account.getId());
		init();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The edit item is the one added in onCreateOptionsMenu; the account is handed to
		// ModifyAccountActivity.
		case MenuManager.MENU_EDIT_ACCOUNT: {
			Intent modifyIntent = new Intent(this, ModifyAccountActivity.class);
			modifyIntent.putExtra("account", account);
			startActivityForResult(modifyIntent, 123457);

		}
			break;
		case MenuManager.MENU_QUIT:
			DialogManager.getInstance().exitApplication();
		}
		return true;
	}

	private void initList(AccountGridAdapter gridAdapter) {
		ListView listView = (ListView) findViewById(R.id.budget_gridview);
		listView.setAdapter(gridAdapter);
		// The cursor now belongs to this activity, which closes it on the next init() or in
		// onDestroy.
		cursor = gridAdapter.getCursor();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(MenuManager.MENUGROUP_BUDGETSCREEN, MenuManager.MENU_EDIT_ACCOUNT, 0,
				R.string.MENU_EDIT_ACCOUNT).setIcon(android.R.drawable.ic_menu_edit);
		return true;
	}

}
