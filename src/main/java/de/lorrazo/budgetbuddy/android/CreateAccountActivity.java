/*
 * Form for creating a child account. The parent comes from the "parentAccount" extra or is picked
 * through ChooseAccountActivity, which returns it under "selectedAccount". On OK, a parent and a
 * non-empty name are required; otherwise the user is notified and nothing is saved. The new
 * account takes its parent's id and type, is stored through AccountController and is returned to
 * the caller as "createdAccount" with result code 1.
 */
package de.lorrazo.budgetbuddy.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.lorrazo.budgetbuddy.android.logic.AccountController;
import de.lorrazo.budgetbuddy.android.logic.AccountEntryController;
import de.lorrazo.budgetbuddy.android.logic.NotificationManager;
import de.lorrazo.budgetbuddy.android.model.AccountItem;

import java.io.Serializable;

public class CreateAccountActivity extends Activity {

	private AccountItem parentAccount = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra may be missing or null, in which case the user must pick a parent before OK
		// succeeds.
		Object object = getIntent().getExtras().get("parentAccount");
		if (object != null) {
			this.parentAccount = (AccountItem) object;
		}

		init();

	}

	private void init() {
		setContentView(R.layout.newaccountlayout);
		Button chooseParentButton = (Button) findViewById(R.id.newAccountChooseParentAccountButton);
		chooseParentButton.setTag(parentAccount);
		if (parentAccount != null) {
			chooseParentButton.setText(parentAccount.getLocalizedName());
		}
		chooseParentButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent chooseIntent = new Intent(CreateAccountActivity.this,
						ChooseAccountActivity.class);
				// The current parent is passed so the chooser opens at that level of the tree.
				chooseIntent.putExtra("parentAccount", parentAccount);
				startActivityForResult(chooseIntent, 1234);

			}
		});
		final Button okButton = (Button) findViewById(R.id.newAccountButtonOK);

		View.OnClickListener onClickListener = new View.OnClickListener() {

			public void onClick(View v) {
				if (v == okButton) {
					// Both a parent and a name are required; on either gap the user is notified
					// and the screen stays open.
					if (parentAccount == null) {
						NotificationManager.getInstance().notifyUserInput();

					} else {
						TextView budgetName = (TextView) findViewById(R.id.newAccountAccountName);
						String name = String.valueOf(budgetName.getText());
						if (name.length() == 0) {
							NotificationManager.getInstance().notifyUserInput();
						} else {
							AccountItem account = new AccountItem();
							account.setName(name);

							double openingBalanceValue = 0d;

							account.parentAccountId = parentAccount.getId();
							// A child account always inherits its parent's type.
							account.type = parentAccount.type;

							AccountController accountController = new AccountController();
							accountController.addAccount(account);

							// The opening-balance entry is only created for a non-zero value.
							if (openingBalanceValue != 0) {
								AccountEntryController accountEntryController = new AccountEntryController();
								accountEntryController.createOpeningBalance(account, openingBalanceValue);
							}

							Intent i = new Intent();
							i.putExtra("createdAccount", account);
							setResult(1, i);
							finish();
						}

					}
				} else {
					finish();
				}

			}
		};
		okButton.setOnClickListener(onClickListener);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			// Only the chooser's result (request 1234) with a non-null "selectedAccount" changes
			// the parent, and the form is rebuilt to show the new parent's name.
			if (requestCode == 1234) {
				Serializable object = data.getSerializableExtra("selectedAccount");
				if (object != null) {
					this.parentAccount = (AccountItem) object;
					init();
				}
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
