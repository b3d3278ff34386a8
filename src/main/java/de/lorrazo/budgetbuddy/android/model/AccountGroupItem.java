/*
 * Model of a main account group (account system) holding its name, database id and references to a
 * root account and a root account type. GetAccountingRules loads every row of AccountingRules
 * through DataReader.getFromDB on the first call and caches the result in this instance.
 */
package de.lorrazo.budgetbuddy.android.model;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Hauptgruppe (Kontensystem)
 */
public class AccountGroupItem extends BaseResource {
	public String name = "";
	@DBColumn
	public int id = -1;
	

    public final static String[] DBFIELDS = new String[] { "name",
		"global_id" };

	public final static String[] DBMAPPINGS = new String[] { "", "" };

	public AccountItem RootAccount;
	
	public AccountTypeItem RootType;
	
	public List<AccountItem> GetAccounts() {
		return null;
	}
	
	public List<AccountTypeItem> GetAccountTypes() {
		return null;
	}
    
	private List<AccountingRuleItem> accountingRules = null;
	public List<AccountingRuleItem> GetAccountingRules() {
		// If loading throws before the list is created, the field stays null and the next call
		// tries again. An empty result is cached as an empty list.
		if (accountingRules == null)
		{
			DataReader dataReader = DataReader.getInstance();
			AccountingRuleItem toPopulate = new AccountingRuleItem();
			try
			{
				LinkedList<Object> objs = dataReader.getFromDB(toPopulate, "select * from AccountingRules",null);
				accountingRules = new LinkedList<AccountingRuleItem>();
				Iterator<Object> iterator = objs.iterator();
				while (iterator.hasNext()) {
					Object object = iterator.next();
					// The cast assumes getFromDB returns AccountingRuleItem objects for the
					// prototype passed in.
					accountingRules.add((AccountingRuleItem) object);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
	return accountingRules;
	}
	public AccountingRuleItem GetRule(int srcAccountType, int destAccountType)
	{
		return null;
	}
	
}
