/*
 * Adds accounts by filling in an AccountItem and saving it through the shared DataReader.
 */
package de.lorrazo.budgetbuddy.android.logic;

import de.lorrazo.budgetbuddy.android.model.AccountGroupItem;
import de.lorrazo.budgetbuddy.android.model.AccountItem;
import de.lorrazo.budgetbuddy.android.model.AccountTypeItem;
import de.lorrazo.budgetbuddy.android.model.DataReader;

public class AccountController {

	public void addAccount(AccountItem account, boolean runActions) {
		// A group id of zero or below counts as unset and is replaced by the id of the last opened
		// group.
		if (account.getAccountGroupId() <= 0)
			account.setAccountGroupId(DataReader.getInstance().GetLastOpened().id);

		DataReader.getInstance().save(account, runActions);
	}

	public void addAccount(AccountItem account) {
		addAccount(account, true);
	}

	public AccountItem createAccount(AccountGroupItem group,
			AccountTypeItem type, AccountItem parent, String accountName,
			double openingBalance, boolean isDisabled) {

		AccountItem account = new AccountItem();

		account.setName(accountName);

		// The parent is optional; without one, the account keeps its default parent id.
		if (parent != null)
			account.setParentAccountId(parent.getId());

		account.accountGroupId = group.id;
		account.type = type.id;

		DataReader.getInstance().save(account);

		return account;
	}

}
