package de.lorrazo.budgetbuddy.android.model;

import java.io.Serializable;

/**
 * One local account. The public fields carry the names of the Accounts table's columns, because
 * DataReader maps each column to the field of the same name. A new item is the spinners' root
 * entry: id 0 and the name "top".
 */
public class AccountItem extends BaseResource implements Serializable {

	private static final long serialVersionUID = 1L;

	public int id = 0;

	public String name = "top";

	public double balance = 0;

	public boolean disabled = false;

	public boolean hidden = false;

	public int accountGroupId = 0;

	public int parentAccountId = 0;

	public int type = 0;

	public final static String[] DBFIELDS = new String[] { "name", "balance", "disabled",
		"hidden", "accountGroupId", "parentAccountId", "type", "global_id" };

	public final static String[] DBMAPPINGS = new String[] { "", "", "", "", "", "", "", "" };

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public int getAccountGroupId() {
		return accountGroupId;
	}

	public void setAccountGroupId(int accountGroupId) {
		this.accountGroupId = accountGroupId;
	}

	public void setParentAccountId(int parentAccountId) {
		this.parentAccountId = parentAccountId;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getLocalizedName() {
		return BBResourceManager.getInstance().GetString(this);
	}

	@Override
	public String toString() {
		return getLocalizedName();
	}
}
