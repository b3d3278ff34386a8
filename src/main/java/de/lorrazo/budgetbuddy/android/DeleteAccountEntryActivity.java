/*
 * Deletes the AccountEntry passed in the launching intent's "entry" extra through an
 * AccountEntryController, then finishes immediately without setting any layout.
 */
package de.lorrazo.budgetbuddy.android;

import android.app.Activity;
import android.os.Bundle;

import de.lorrazo.budgetbuddy.android.logic.AccountEntryController;
import de.lorrazo.budgetbuddy.android.model.AccountEntry;

public class DeleteAccountEntryActivity extends Activity {
    private AccountEntry entry = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entry = (AccountEntry) getIntent().getExtras().get("entry");
        init();
    }

    private void init() {

        AccountEntryController ac = new AccountEntryController();
        ac.deleteAccountEntry(entry);
        finish();

    }
}
