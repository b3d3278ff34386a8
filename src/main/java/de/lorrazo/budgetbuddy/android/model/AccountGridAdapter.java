/*
 * Cursor-backed list adapter that shows the movements of one account, each row with date plus
 * title and a formatted amount. fromBudget runs a SQL join of AccountMovements with their entries
 * and contra accounts. The private ViewBinder fills each row: the _id column produces the
 * date-and-title text through AccountEntry.toString, and the amount goes through
 * Config.formatMoney. dataChanged lets the adapter act as a ChangeListener and redraw its rows.
 */
package de.lorrazo.budgetbuddy.android.model;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.lorrazo.budgetbuddy.android.R;
import de.lorrazo.budgetbuddy.android.helpers.Config;

public class AccountGridAdapter extends SimpleCursorAdapter implements ChangeListener{
	private static AccountGridAdapter current = null;

	private AccountGridAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
	}

	public static AccountGridAdapter getCurrent() {
		return current;
	}

	/**
	 * creates an adapter over the non-deleted movements of the given account, newest first
	 */
	public static AccountGridAdapter fromBudget(AccountItem account, Activity activity) {
		StringBuilder statement = new StringBuilder();
		// The _id alias is required by CursorAdapter, which needs a column of that name as the row
		// id.
		statement.append("select am.accountEntryId as _id, am.valueDate,am.amount,ae.title,ae.date,a.id as contraAccountId,a.name as contraAccountName ");
		statement.append(" from AccountMovements am ");
		statement.append(" left join AccountEntries ae on ");
		statement.append(" ae.id=am.accountEntryId ");
		statement.append(" left join Accounts a on am.contraAccountId=a.id");
		// Because ae.deleted=0 is tested in the WHERE clause, movements without a matching entry
		// (where ae.deleted is NULL) are excluded as well.
		statement.append(" where ae.deleted=0 and ");
		statement.append("am.accountId= ");
		statement.append(account.getId());
		// Newest value date first; movements on the same date are ordered by entry id, highest
		// first.
		statement.append(" order by datetime(am.valueDate) desc, am.accountEntryId desc");
		Cursor cursor = DataReader.getInstance().rawQuery(
				statement.toString(), null);
		AccountGridAdapter currentAdapter = new AccountGridAdapter(
				activity,
				R.layout.accountentry_row,
				cursor, new String[] {"_id","title","date","amount"},
				new int[] { R.id.accountEntryList_textViewName,R.id.accountEntryList_textViewBalance});
		currentAdapter.setViewBinder(new AccountCursorViewBinder());
		return currentAdapter;
	}

	private static class AccountCursorViewBinder implements
	SimpleCursorAdapter.ViewBinder {

		public boolean setViewValue(View view, Cursor cursor, int columnIndex)
		{
			// columnIndex is the cursor position of the bound column. In this query _id is 0 and
			// title is 3, so case 0 fills the name view and case 3 puts the formatted amount into
			// the balance view.
			switch(columnIndex) {
			case 0:
			{
				AccountEntry entry = new AccountEntry();
				entry.id = cursor.getInt(cursor.getColumnIndex("_id"));
				entry.title = cursor.getString(cursor.getColumnIndex("title"));
				entry.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
				// The displayed date comes from the entry's "date" column, not from am.valueDate.
				entry.valueDate = cursor.getString(cursor.getColumnIndex("date"));
				((TextView)view).setText(entry.toString());
			}
			break;

			case 3:
			{
				((TextView)view).setText(Config.getInstance().formatMoney(cursor.getDouble(cursor.getColumnIndex("amount")),null));
			}
			break;
			}

			// Returning true for every column stops the default binding, so any other bound column
			// would show nothing.
			return true;
		}
	}
	@Override
	public void dataChanged() {
		this.notifyDataSetChanged();
	}
}
