/*
 * Renames an AccountItem passed as the Serializable "account" extra. It shows the account's
 * localized name in a text field; on OK with non-empty text it saves the account through
 * DataReader and finishes with RESULT_OK. The account is stored in the saved instance state under
 * the same key and restored from it.
 */
package de.lorrazo.budgetbuddy.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.lorrazo.budgetbuddy.android.logic.NotificationManager;
import de.lorrazo.budgetbuddy.android.model.AccountItem;
import de.lorrazo.budgetbuddy.android.model.DataReader;

public class ModifyAccountActivity extends Activity {
	private AccountItem account = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init dereferences this account, so the extra must hold a non-null AccountItem.
		account = (AccountItem) getIntent().getExtras().getSerializable("account");
		init();

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, replacing the intent's copy; the OK listener reads the field at
		// click time, so it saves the restored object.
		account = (AccountItem) savedInstanceState.get("account");

	}

	private void init() {
		setContentView(R.layout.modifyaccountlayout);
		final TextView nameView = ((TextView) findViewById(R.id.modifyAccountAccountName));
		nameView.setText(account.getLocalizedName());
		Button ok = ((Button) findViewById(R.id.modifyAccountButtonOK));
		ok.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty text only triggers the input notification and leaves the activity open.
				if (nameView.getText().length() == 0)
					NotificationManager.getInstance().notifyUserInput();
				else {
					// The name is overwritten only when the text differs from the localized name,
					// so confirming the unchanged display keeps the stored name even when it
					// differs from its localized form.
					if (!account.getLocalizedName().equals(nameView.getText().toString()))
						account.name = nameView.getText().toString();
					DataReader.getInstance().save(account);
					setResult(RESULT_OK);
					finish();
				}
			}

		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("account", account);
	}
}
