/*
 * Rule record linking a source and a destination account type, with a boolean increment flag for
 * each side. Both types default to -1, the source flag to false and the destination flag to true.
 */
package de.lorrazo.budgetbuddy.android.model;

public class AccountingRuleItem  extends BaseResource{
	public int sourceAccountType = -1;
	public int id = -1;
	public int destinationAccountType = -1;
	public boolean sourceAccountIncrement = false;
	public boolean destinationAccountIncrement = true;
	public static final String[] DBFIELDS = {"sourceAccountType", "destinationAccountType", "sourceAccountIncrement", "destinationAccountIncrement"};
	public static final String[] DBMAPPINGS = {"", "","",""};
}
