package de.lorrazo.budgetbuddy.android.logic;

import de.lorrazo.budgetbuddy.android.model.AccountGroupItem;
import de.lorrazo.budgetbuddy.android.model.AccountTypeItem;
import de.lorrazo.budgetbuddy.android.model.AccountingRuleItem;
import de.lorrazo.budgetbuddy.android.model.DataReader;

/**
 * Saves exactly one direction; AccountEntryController reads it backwards for the opposite
 * direction: each side takes the inverted flag of the other side.
 */
public class AccountingRuleController {

	public boolean logAction = true;

	public AccountingRuleItem createAccountingRule(AccountGroupItem group,
			AccountTypeItem srcType, AccountTypeItem destType,
			boolean srcIncrement, boolean destIncrement) {

		AccountingRuleItem rule = new AccountingRuleItem();

		rule.destinationAccountType = destType.id;
		rule.sourceAccountType = srcType.id;
		rule.sourceAccountIncrement = srcIncrement;
		rule.destinationAccountIncrement = destIncrement;

		DataReader.getInstance().save(rule, logAction);

		return rule;

	}

}
