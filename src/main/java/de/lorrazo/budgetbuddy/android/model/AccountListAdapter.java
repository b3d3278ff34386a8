/*
 * Builds a name-sorted list adapter of the accounts under a parent in the last opened group. Each
 * row shows the localized name and the balance summed over the account's whole subtree. Hidden and
 * disabled accounts are filtered according to settings, and single-entry mode uses a different
 * DataReader query. Every call also overwrites the static balance that getRootBalance returns, so
 * that value reflects the latest create call.
 */
package de.lorrazo.budgetbuddy.android.model;

import android.content.Context;
import android.widget.SimpleAdapter;

import de.lorrazo.budgetbuddy.android.BudgetBuddy;
import de.lorrazo.budgetbuddy.android.R;
import de.lorrazo.budgetbuddy.android.helpers.Config;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AccountListAdapter extends SimpleAdapter {
	public String name;
	private static AccountListAdapter instance;
	private static double balance = 0; 
	public AccountListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		
	}
	

	/**
	 * With isRootTypeShown false, disabled accounts are left out whatever the showDisabled setting
	 * says.
	 */
	public static AccountListAdapter create(AccountItem parent, boolean isRootTypeShown) {
		instance = null;
		Config config = Config.getInstance();
		if (instance == null)
		{
			DataReader dataReader = DataReader.getInstance();
			AccountGroupItem current = dataReader.GetLastOpened();
			LinkedList<Map<String,Object>> data = new LinkedList<Map<String,Object>>();
			boolean isSingleEntry = Config.getInstance().isSingleEntryMode();
			// incomeSum starts at Double.MIN_VALUE, the smallest positive double, not zero.
			// Without an income row, the root balance becomes that tiny value minus expenseSum.
			double expenseSum = 0,incomeSum = Double.MIN_VALUE;
			LinkedList<Object> objs;
			if (isSingleEntry)
				objs = dataReader.getAccounts(current,parent,null);
			else
				objs = dataReader.getAccounts(current,parent);
			boolean doShowHidden = Config.getInstance().getBooleanSetting("showHidden");
			boolean doShowDisabled = (Config.getInstance().getBooleanSetting("showDisabled") && isRootTypeShown);
			for (Object obj : objs){
				AccountItem acc = (AccountItem)obj;
				// A hidden account is listed only if showHidden is set; a disabled one only if
				// showDisabled is set and isRootTypeShown is true.
				if (!(acc.hidden&&!doShowHidden) && !(acc.disabled&&!doShowDisabled))
				{
					HashMap<String,Object> map = new HashMap<String, Object>();
					map.put("tag", acc);
					map.put("name",acc.getLocalizedName());
					double summedUpBalance = getSummedUpBalance(acc);
					map.put("balance",config.formatMoney(summedUpBalance,acc));
					// Income and expense totals are taken only at the top level in single-entry
					// mode; if several accounts share a type, the last one assigned wins.
					if (parent == null && isSingleEntry)
					{
						AccountTypeItem actType = (AccountTypeItem) dataReader.get(new AccountTypeItem(), acc.type);
						if (actType.name.equals("expenses")) expenseSum = summedUpBalance;
						else if (actType.name.equals("income")) incomeSum = summedUpBalance;
					}
					data.add(map);
				}
			}
			
			// Sorts by String.compareTo on the localized names, which is case-sensitive.
			Collections.sort(data, new Comparator<Map<String, Object>>() {

				@Override
				public int compare(Map<String, Object> object1,
						Map<String, Object> object2) {
					return object1.get("name").toString().compareTo(object2.get("name").toString());
				}
				
			});
			
			// For calls with a parent, or outside single-entry mode, both sums keep their starting
			// values, so the stored balance is about zero.
			AccountListAdapter.balance = incomeSum-expenseSum; 
			instance = new AccountListAdapter(BudgetBuddy.getInstance(),data,R.layout.account_row,
					new String[] { "name" , "balance"},
					new int[] { 
			R.id.budgetList_textViewName,R.id.budgetList_textViewBalance}
			);
		}

		return instance;
		
	}
	
	public static AccountListAdapter create(AccountItem parent) {
		return create(parent, true);
		
	}
	
	/**
	 * root balance: income minus expenses
	 */
	public static double getRootBalance() {
		return AccountListAdapter.balance;
	}
	
	/**
	 * Adds the account's own balance to the summed balances of its children, recursively, with one
	 * getAccounts query per account. Example: a root of 10 whose children hold 5 and 3, where the
	 * 3 has a child of 2, gives 20.
	 */
	private static double getSummedUpBalance(AccountItem root) {
		double balance = root.balance;
		DataReader reader = DataReader.getInstance();
		LinkedList<Object> accounts = reader.getAccounts(reader.GetLastOpened(), root);
		Iterator<?> iterator = accounts.iterator();
		while (iterator.hasNext()) {
			AccountItem account = (AccountItem) iterator.next();
			balance += getSummedUpBalance(account);
		}
		return balance;
	}
	
}
