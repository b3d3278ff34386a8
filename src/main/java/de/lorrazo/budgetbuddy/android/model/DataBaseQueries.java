/*
 * Read operations over the stored model: account types, rules, accounts under a parent or at the
 * root, local changes, and the entries of an account.
 */
package de.lorrazo.budgetbuddy.android.model;

import java.util.List;

public interface DataBaseQueries {
	List<AccountTypeItem> getAccountTypes();
	List<AccountingRuleItem> getAccountingRules();
	List<AccountItem> getAccounts(AccountItem parentAccMode);
	List<ActionItem> getLocalChanges();
	List<AccountItem> getRootAccounts();
	
	
	List<AccountEntry> getAccountEntries(AccountItem currentAccount);

}
