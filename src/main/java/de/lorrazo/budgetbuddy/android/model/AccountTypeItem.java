/*
 * Account type record whose display name is looked up through BBResourceManager and kept in
 * locName.
 */
package de.lorrazo.budgetbuddy.android.model;

public class AccountTypeItem extends BaseResource {
	public int id = 0;
	public String name = "";
	public static final String[] DBFIELDS = {"name"	,"parentType"};
	public static final String[] DBMAPPINGS = {"","" 	};
	
	public int parentType = -1;
	private String locName = null;
	
	public String getLocalizedName(){
		// The lookup runs only on the first call, so a later change to name is not reflected in
		// the returned value.
		if(locName == null)
			locName = BBResourceManager.getInstance().GetString(this);
		return locName;
	}
}
