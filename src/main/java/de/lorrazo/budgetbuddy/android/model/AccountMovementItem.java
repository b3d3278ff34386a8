/*
 * Record for one row of the AccountMovements table; DBFIELDS lists its stored columns in table
 * order, and DBMAPPINGS holds one entry per field.
 */
package de.lorrazo.budgetbuddy.android.model;

public class AccountMovementItem extends BaseResource{
	public int id;
	public int accountId;
	public int accountEntryId;
	public double amount;
	public String valueDate;
	public int contraAccountId;
	public static final String[] DBFIELDS = {"accountId", "accountEntryId", "amount", "valueDate", "contraAccountId"};
	public static final String[] DBMAPPINGS = {"", "","","",""};
}
