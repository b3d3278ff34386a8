/*
 * List adapter over the accounts of the last opened account group, with a name and balance per
 * row. getInstance discards the previous instance and rebuilds it on every call, so each call
 * re-reads the accounts from DataReader. Each row map also keeps the AccountItem under "tag", so
 * callers can get the item back from a row.
 */
package de.lorrazo.budgetbuddy.android.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import de.lorrazo.budgetbuddy.android.BudgetBuddy;
import de.lorrazo.budgetbuddy.android.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AccountGroupAdapter extends SimpleAdapter {
	public String name;
	private static AccountGroupAdapter instance;
	 
	public AccountGroupAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		
	}
	
	public static AccountGroupAdapter getInstance() {
		// Resetting the field makes the null check below always pass, so a new adapter is built on
		// every call.
		instance = null;
		if (instance == null)
		{
			DataReader dataReader = DataReader.getInstance();
			AccountGroupItem current = dataReader.GetLastOpened();
			LinkedList<Map<String,Object>> data = new LinkedList<Map<String,Object>>();
			LinkedList<Object> objs = dataReader.getAccounts(current, null);
			for (Object obj : objs){
				AccountItem acc = (AccountItem)obj;
			{
				HashMap<String,Object> map = new HashMap<String, Object>();
				map.put("tag", acc);
				map.put("name",acc.name);
				// The raw double is turned into text by concatenation, for example 12.5 becomes
				// "12.5", with no money formatting.
				map.put("balance",acc.balance+"");
				data.add(map);
			}
		}
		instance = new AccountGroupAdapter(BudgetBuddy.getInstance(),data,R.layout.account_row,
				new String[] { "name" , "balance"},
				new int[] { 
			R.id.budgetList_textViewName,R.id.budgetList_textViewBalance}
		);
		}
		
		return instance;
		
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return super.getDropDownView(position, convertView, parent);
	}
	
	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}
	
}
