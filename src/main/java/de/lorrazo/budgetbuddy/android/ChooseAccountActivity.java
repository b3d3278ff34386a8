/*
 * Lets the user browse the account tree and return one account to the caller. A spinner shows the
 * path from the root down to the current parent and allows jumping back up. The list shows the
 * children of the current parent, and tapping one offers actions to open it as the new parent or
 * to choose it. The current parent lives in parentAccount, where null means the top level, and
 * every change rebuilds the whole screen through init(). A choice ends the activity with result
 * code 1 and the "selectedAccount" extra.
 */
package de.lorrazo.budgetbuddy.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import de.lorrazo.budgetbuddy.android.logic.ActionManager;
import de.lorrazo.budgetbuddy.android.model.AccountItem;
import de.lorrazo.budgetbuddy.android.model.AccountListAdapter;
import de.lorrazo.budgetbuddy.android.model.DataReader;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;

public class ChooseAccountActivity extends Activity {

	/**
	 * Sentinel object for the root: its id ends the upward walk in init(), and selecting this
	 * exact instance in the spinner resets parentAccount to null.
	 */
	private static final AccountItem ROOTACCOUNT = new AccountItem();
	private AccountItem parentAccount = null;
	

	private AdapterView.OnItemSelectedListener parentChangeListener = new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			// Reads the selected object from the spinner, so the comparison in
			// selectedParentChanged works on the same instances that init() placed in the list.
			selectedParentChanged((AccountItem) parent.getSelectedItem());
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Serializable object = getIntent().getSerializableExtra("parentAccount");
		if (object != null) {
			this.parentAccount = (AccountItem) object;
		}
		init();
		DataReader.getInstance();

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Object obj = savedInstanceState.get("parentAccount");
		if (obj != null) {
			this.parentAccount = (AccountItem) obj;
			init();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (parentAccount != null) {
			outState.putSerializable("parentAccount", parentAccount);
		}
	}

	private void selectedParentChanged(AccountItem parent) {

		// Reference comparison: the spinner lists parentAccount itself as the selected item, so
		// the selection made during init() does not trigger another rebuild.
		if (parent != this.parentAccount) {
			if (parent == ROOTACCOUNT) {
				this.parentAccount = null;
			} else {
				this.parentAccount = parent;
			}
			init();
		}

	}

	private void init() {
		setContentView(R.layout.chooseaccountlayout);
		Spinner chooseParentSpinner = (Spinner) findViewById(R.id.chooseAccountBackToParentSpinner);
		if (parentAccount != null) {
			// Nothing in this class reads this tag back.
			chooseParentSpinner.setTag(parentAccount);
			LinkedList<AccountItem> parentAccounts = new LinkedList<AccountItem>();
			AccountItem toIterate = parentAccount;
			int location = 0;
			DataReader dataReader = DataReader.getInstance();
			// Walks upward through parentAccountId until the root id is reached. Each step inserts
			// at index 0, so the list ends up ordered from the top down. Example: parent C under B
			// under root gives [C], then [B, C], then [ROOT, B, C].
			while (toIterate.parentAccountId != ROOTACCOUNT.getId()) {
				parentAccounts.add(location, toIterate);
				toIterate = (AccountItem) dataReader.get(toIterate, toIterate.parentAccountId);
			}
			parentAccounts.add(location, ROOTACCOUNT);

			ArrayAdapter<AccountItem> spinnerAdapter = new ArrayAdapter<AccountItem>(this,
					android.R.layout.simple_spinner_item, parentAccounts);
			spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			chooseParentSpinner.setAdapter(spinnerAdapter);
			// Preselects the current parent, the last element, before the listener is attached.
			chooseParentSpinner.setSelection(spinnerAdapter.getPosition(parentAccount));
			chooseParentSpinner.setOnItemSelectedListener(parentChangeListener);
		} else {
			// At the top level there is no path to show, so the spinner is hidden but keeps its
			// space.
			chooseParentSpinner.setVisibility(View.INVISIBLE);
		}
		ListView listView = (ListView) findViewById(R.id.chooseAccountList);
		// A null parentAccount makes the adapter list top-level accounts; the false flag is passed
		// through as given.
		final AccountListAdapter accountListAdapter = AccountListAdapter.create(parentAccount,
				false);
		listView.setItemsCanFocus(true);
		listView.setAdapter(accountListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int selAccountId = position;
				// Each row is a map whose "tag" entry holds the AccountItem it shows.
				HashMap<?, ?> row = (HashMap<?, ?>) accountListAdapter.getItem(selAccountId);
				final AccountItem selectedAccount = (AccountItem) row.get("tag");
				AlertDialog.Builder builder = new AlertDialog.Builder(ChooseAccountActivity.this);
				builder.setTitle(R.string.actions);
				final ActionManager actions = ActionManager.getInstance();
				// Actions are looked up for this list and the tapped account, so the offered set
				// can depend on the account.
				final HashMap<Integer, String> availableActions = actions
						.getActions(R.id.chooseAccountList, selectedAccount);
				final String[] actionArray = actions.sortLocalizedActions(availableActions)
						.toArray(new String[1]);
				builder.setItems(actionArray, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						int actionId = actions.getIdByLocalizedName(availableActions,
								actionArray[which]);
						switch (actionId) {
						// Showing subaccounts descends into the tapped account and rebuilds the list
						// with its children.
						case ActionManager.Actions.SHOW_SUBACCOUNTS:
							parentAccount = selectedAccount;
							init();
							break;
						// Selecting returns the tapped account to the caller with result code 1
						// and closes this screen.
						case ActionManager.Actions.SELECT_ACCOUNT:
							Intent intent = new Intent();
							intent.putExtra("selectedAccount", selectedAccount);
							setResult(1, intent);
							finish();
							break;
						}

					}
				});

				builder.show();

			}

		});

	}

}
