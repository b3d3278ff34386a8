/*
 * Builds the menu of actions offered for an item, keyed by action id and labelled with localized
 * strings, and maps a chosen label back to its id. getActions chooses entries by the view the item
 * came from. For account lists it asks DataReader for subaccounts and counts AccountMovements
 * rows, so the show options appear only when there is something to show. sortLocalizedActions
 * gives the labels in alphabetical order for display, and getIdByLocalizedName resolves the picked
 * label by linear search.
 */
package de.lorrazo.budgetbuddy.android.logic;

import android.annotation.SuppressLint;
import android.database.Cursor;

import de.lorrazo.budgetbuddy.android.R;
import de.lorrazo.budgetbuddy.android.model.AccountItem;
import de.lorrazo.budgetbuddy.android.model.BBResourceManager;
import de.lorrazo.budgetbuddy.android.model.DataReader;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class ActionManager {
	/**
	 * Action ids, grouped by range: the 5000s serve the account lists, the 8000s the
	 * source-account button and the 9000s the booking grid; callers compare against them after
	 * getIdByLocalizedName.
	 */
	public static class Actions {
		public static final int SHOW_SUBACCOUNTS = 5000;
		public static final int SHOW_TRANSACTIONS = 5001;
		public static final int ADD_SUBACCOUNT = 5002;
		public static final int EDIT_ACCOUNT = 5003;
		public static final int CREATE_TRANSACTION = 5004;
		public static final int SELECT_ACCOUNT = 5005;
		public static final int SHOW_TRANSACTION_DETAILS = 9000;
		public static final int CANCEL_TRANSACTION = 9001;
		public static final int RENAME_TRANSACTION = 9002;
		public static final int CHOOSE_NEW_ACCOUNT = 8000;
		public static final int SWITCH_ACCOUNTS = 8001;
	} 
	
	private static ActionManager instance;
	
	/**
	 * Lazily creates the single shared instance; synchronized so that two threads making the first
	 * call at once cannot create two instances.
	 */
	public static synchronized ActionManager getInstance() {
		if (instance == null)
			instance = new ActionManager();
		return instance;
	}
	
	/**
	 * Returns an empty map when viewId matches no case. For the two account-list views, forWhich
	 * must be an AccountItem, otherwise the cast throws ClassCastException.
	 */
	public HashMap<Integer,String> getActions(int viewId, Object forWhich) {
		HashMap<Integer,String> map = new HashMap<Integer,String>();
		BBResourceManager res = BBResourceManager.getInstance();
		switch (viewId) {
		case R.id.budgetList_gridview:
		{	
			AccountItem acc = (AccountItem)forWhich;
			// Subaccounts of acc within the last opened group; "show subaccounts" is offered only
			// when at least one exists.
			LinkedList<Object> subAccounts = DataReader.getInstance().getAccounts(DataReader.getInstance().GetLastOpened(),acc);
			if (subAccounts.size()>0) map.put(Actions.SHOW_SUBACCOUNTS,res.GetString("show subaccounts", "action"));
			Cursor cursor = DataReader.getInstance().rawQuery("select count(id) as movements from AccountMovements where accountId="+acc.getId(),null);
			int transactionCount = 0;
		
			// The count query yields a single row, so the loop just reads it; transactionCount
			// stays 0 if no row comes back.
			while (cursor.moveToNext()) {
				  transactionCount = cursor.getInt(0);
			}
			cursor.close();
			if (transactionCount>0) map.put(Actions.SHOW_TRANSACTIONS,res.GetString("show transactions", "action"));
			map.put(Actions.ADD_SUBACCOUNT,res.GetString("add subaccount", "action"));
			map.put(Actions.EDIT_ACCOUNT,res.GetString("edit account", "action"));
			map.put(Actions.CREATE_TRANSACTION,res.GetString("create transaction", "action"));	
		} break;
		case R.id.newAccountEntryButtonChooseSourceAccount:
		{	
			map.put(Actions.CHOOSE_NEW_ACCOUNT,res.GetString("choose new account", "action"));
			map.put(Actions.SWITCH_ACCOUNTS,res.GetString("switch accounts", "action"));
			
		} break;
		case R.id.budget_gridview:
		{	
			map.put(Actions.SHOW_TRANSACTION_DETAILS,res.GetString("show details", "action"));
			map.put(Actions.CANCEL_TRANSACTION,res.GetString("cancel entry", "action"));
		} break;
		case R.id.chooseAccountList:
		{	
			AccountItem acc = (AccountItem)forWhich;
			LinkedList<Object> subAccounts = DataReader.getInstance().getAccounts(DataReader.getInstance().GetLastOpened(),acc);
			if (subAccounts.size()>0) map.put(Actions.SHOW_SUBACCOUNTS,res.GetString("show subaccounts", "action"));
			map.put(Actions.SELECT_ACCOUNT,res.GetString("select", "action"));

		} break;
	}
		return map;
	}
	
	/**
	 * Drops the ids and sorts the labels by String natural order, which is case-sensitive
	 * (uppercase before lowercase).
	 */
	public LinkedList<String> sortLocalizedActions(HashMap<Integer,String> actions) {
		LinkedList<String> list = new LinkedList<String>(actions.values());
		Collections.sort(list);
		return list;
	}
	
	/**
	 * Returns 0 when no label matches, and 0 is not any Actions id. If two ids share a label,
	 * whichever the HashMap iterates first wins.
	 */
	public int getIdByLocalizedName(HashMap<Integer,String> actions, String string) {
		 for (Map.Entry<Integer, String>e  : actions.entrySet()) {
			 if (e.getValue().equals(string)) return e.getKey();
		 }
		 return 0;
	 }
}
