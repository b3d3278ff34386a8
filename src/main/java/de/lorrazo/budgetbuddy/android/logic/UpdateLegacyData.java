/*
 * Migrates all rows of a fixed set of tables from an old SQLite database into a new one. update
 * first empties those tables in newDB, then copies each table row by row in the listed order. All
 * of this runs inside one transaction on newDB, so any exception rolls back the deletes and the
 * inserts together and makes update return false.
 */
package de.lorrazo.budgetbuddy.android.logic;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.lorrazo.common.log.Log;

public class UpdateLegacyData {
	private static final Log LOG = Log.getLogger(UpdateLegacyData.class
			.getSimpleName());

	public boolean update(SQLiteDatabase oldDB, SQLiteDatabase newDB) {
		boolean retVal = false;
		try {
			// endTransaction in finally matches this call; setTransactionSuccessful is reached
			// only when every step succeeded, otherwise endTransaction rolls everything back.
			newDB.beginTransaction();
			cleanUpNew(newDB);
			copy("AccountGroups", oldDB, newDB);
			copy("AccountingRules", oldDB, newDB);
			copy("AccountTypes", oldDB, newDB);
			copy("Accounts", oldDB, newDB);
			copy("AccountEntries", oldDB, newDB);
			copy("AccountMovements", oldDB, newDB);
			copy("Actions", oldDB, newDB);
			copy("Settings", oldDB, newDB);
			newDB.setTransactionSuccessful();
			retVal = true;
		} catch (Exception ex) {
			LOG.throwing(ex);
			retVal = false;
		} finally {
			newDB.endTransaction();
		}
		return retVal;
	}

	/**
	 * deletes all rows from the tables of the new database
	 */
	private void cleanUpNew(SQLiteDatabase newDB) {
		// A null where-clause deletes every row; the tables match the ones copied in update.
		newDB.delete("AccountGroups", null, null);
		newDB.delete("AccountingRules", null, null);
		newDB.delete("AccountTypes", null, null);
		newDB.delete("Accounts", null, null);
		newDB.delete("AccountEntries", null, null);
		newDB.delete("AccountMovements", null, null);
		newDB.delete("Actions", null, null);
		newDB.delete("Settings", null, null);
	}

	/**
	 * copies table data (copies everything without additional constraints)
	 */
	private void copy(String tableData, SQLiteDatabase oldDB,
			SQLiteDatabase newDB) {
		// The new table must have every column of the old one. SQLiteDatabase.insert returns -1
		// instead of throwing on a rejected row, so such a row is skipped without aborting the
		// migration.
		Cursor c = oldDB.rawQuery("select * from " + tableData, null);
		String[] columnNames = c.getColumnNames();
		while (c.moveToNext()) {
			ContentValues values = new ContentValues();
			for (String column : columnNames) {
				// Every value is read with getString and inserted as text, leaving type conversion
				// to the new column's affinity; NULL values stay null.
				String val = c.getString(c.getColumnIndex(column));
				values.put(column, val);
			}
			newDB.insert(tableData, null, values);
		}
		c.close();
	}

}
