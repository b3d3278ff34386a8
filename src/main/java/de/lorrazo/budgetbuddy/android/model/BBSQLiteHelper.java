/*
 * Creates and migrates the app's SQLite schema through Android's SQLiteOpenHelper. That class
 * calls onCreate for a new database file and onUpgrade when the stored version is older than the
 * one passed to the constructor. onCreate builds every table with "if not exists" and seeds a
 * globalCurrency setting from the device locale. onUpgrade ignores the version numbers and runs
 * the same additive alterations each time, swallowing their errors.
 */
package de.lorrazo.budgetbuddy.android.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Currency;
import java.util.Locale;

public class BBSQLiteHelper extends SQLiteOpenHelper {

	public BBSQLiteHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every table except Actions, Settings and refAccountEntryFile carries a nullable
		// global_id, matching BaseResource.global_id.
		db.execSQL(
				"create table if not exists AccountGroups " + 
				"(id integer primary key autoincrement," + 
				"global_id text null," +
				"name text not null);");
		
		db.execSQL(
				"create table if not exists Accounts " + 
						"(id integer primary key autoincrement," +
						"global_id text null, " +
						"name text NOT NULL, " +
						"balance real NOT NULL," +
						"disabled int not null," +
						"hidden int not null," +
						"accountGroupId int not null," +
						"parentAccountId int null," +
				"type int );"
		);
		
		db.execSQL(
			"create table if not exists AccountEntries " + 
					"(id integer primary key autoincrement," +
					"global_id text null," +
					"title text not null," +
					"date text not null," +
					"creationTime text not null," +
					"amount real not null," +
			"accountGroupId int not null, " +
			"deleted int null" +
			");"
		);
		
		
		db.execSQL(
				"create table if not exists AccountTypes " + 
						"(id integer primary key autoincrement," +
						"global_id text null,"+
						"name text not null," +
						"parentType int null" +
				");"
		);
			
		// The increment flags are int columns, so AccountingRuleItem's booleans are stored as
		// integers; the column names match its DBFIELDS.
		db.execSQL(
				"create table if not exists AccountingRules " + 
						"(id integer primary key autoincrement," +
						"global_id text null," +
						"sourceAccountType int not null," +
						"destinationAccountType int not null, " +
						"sourceAccountIncrement int not null, " +
						"destinationAccountIncrement int not null" + 
				");"
		);

		// The columns after id and global_id match AccountMovementItem.DBFIELDS, and valueDate is
		// the only nullable one among them.
		db.execSQL(
				"create table if not exists AccountMovements " + 
						"(id integer primary key autoincrement," +
						"global_id text null," +
						"accountId int not null," +
						"accountEntryId int not null, " +
						"amount real not null," +
						"valueDate text," +
						"contraAccountId int not null" +
				");"
		);
		
		db.execSQL(
				"create table if not exists Actions " + 
						"(id integer primary key autoincrement," +
						"recourceType int not null,"+
						"resourceId int not null, " +
						"actionType int not null" +

				");"
		);
		
		// This is a key-value table keyed by token, so each setting name can appear at most once.
		db.execSQL(
				"create table if not exists Settings " + 
						""+
						"(token text primary key ,"+
						"value text not null" +
				");"
		);
		
		db.execSQL(
				"create table if not exists Files " +
						"(id integer primary key autoincrement, " +
						"global_id text null," +
						"localPath text not null," +
						"fileName text null" +
				");"
		);
		
		// accountEntryId is the primary key, so an entry links to at most one file.
		db.execSQL(
				"create table if not exists refAccountEntryFile " +
						"("+
						"accountEntryId integer primary key ,"+
						"fileId integer not null" +
				");"
		);
		
		ContentValues initValues = new ContentValues(2);
		initValues.put("token", "showHidden");
		initValues.put("value", "false");
		try{
			initValues = new ContentValues(2);
			initValues.put("token", "globalCurrency");
			// Currency.getInstance throws for a default locale without a supported country, such
			// as a language-only locale; the catch then leaves no globalCurrency row.
			String currencyCode = Currency.getInstance(java.util.Locale.getDefault()).toString();
			initValues.put("value", currencyCode);
			db.insert("Settings", "id", initValues);
			
		}
		catch(Exception e){
			
		}
		


	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The deleted column is added in its own try block. A failure here, such as the column
		// already existing, therefore does not skip the global_id block.
		try{
			db.execSQL("alter table AccountEntries ADD deleted int null");
		}
		catch(Exception e){
			
		}
		// The statements run in order, and any failure jumps to the catch. That skips the
		// remaining alterations and the creation of Files and refAccountEntryFile.
		try{
			db.execSQL("alter table AccountGroups ADD global_id text null");
			db.execSQL("alter table Accounts ADD global_id text null");
			db.execSQL("alter table AccountEntries ADD global_id text null");
			db.execSQL("alter table AccountTypes ADD global_id text null");
			db.execSQL("alter table AccountingRules ADD global_id text null");
			db.execSQL("alter table AccountMovements ADD global_id text null");
			
			db.execSQL(
					"create table if not exists Files " + 
							"(id integer primary key autoincrement, " +
							"global_id text null," +
							"localPath text not null," +
							"fileName text null" +
					");"
			);
			
			db.execSQL(
					"create table if not exists refAccountEntryFile " + 
							"("+
							"accountEntryId integer primary key ,"+
							"fileId integer not null" +
					");"
			);
		}
		catch(Exception e){
		
			
		}

	}

}
