/*
 * Declares per-group account queries: children of a parent or of the root, a variant taking a
 * statement string, and counts of child accounts and of transactions.
 */
package de.lorrazo.budgetbuddy.android.model;

import java.util.LinkedList;

public interface DataRetriever
{
    public LinkedList<AccountItem> getAccounts(AccountGroupItem group, AccountItem parent);
    public LinkedList<AccountItem> getAccounts(AccountGroupItem group,AccountItem parent,String statement);
    public int getChildCountForAccount(AccountGroupItem group,AccountItem child);
    public int getTransactionCountForAccount(AccountGroupItem group,AccountItem account);
}
