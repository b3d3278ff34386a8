/*
 * Creates account types and saves them through the shared DataReader, logged according to
 * logAction.
 */
package de.lorrazo.budgetbuddy.android.logic;

import de.lorrazo.budgetbuddy.android.model.AccountGroupItem;
import de.lorrazo.budgetbuddy.android.model.AccountTypeItem;
import de.lorrazo.budgetbuddy.android.model.DataReader;

public class AccountTypeController {

	public boolean logAction = true;

	public AccountTypeItem createAccountType(AccountGroupItem group,
			AccountTypeItem parent, String typeName, String globalId) {

		AccountTypeItem type = new AccountTypeItem();

		// Parent and global id are optional; a null leaves the new type's defaults in place.
		if (parent != null)
			type.parentType = parent.id;

		if (globalId != null)
			type.setGlobal_id(globalId);

		type.name = typeName;

		DataReader.getInstance().save(type, logAction);

		return type;

	}
}
