/*
 * An account of an online account group as AccountManager lists it: its id, name, the name of its
 * type, its balance, its properties and the accounts below it.
 */
package de.lorrazo.budgetbuddy.common.model;

import java.util.ArrayList;
import java.util.HashMap;

public class Account {

	private String id;
	private String name;
	private String type;
	private double balance;
	private ArrayList<Account> childAccounts = new ArrayList<Account>();
	private HashMap<AccountProperty.Type, AccountProperty> properties = new HashMap<AccountProperty.Type, AccountProperty>();

	public final String getId() {
		return id;
	}

	public final void setId(String id) {
		this.id = id;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getType() {
		return type;
	}

	public final void setType(String type) {
		this.type = type;
	}

	public final double getBalance() {
		return balance;
	}

	public final void setBalance(double balance) {
		this.balance = balance;
	}

	public final ArrayList<Account> getChildAccounts() {
		return childAccounts;
	}

	public final HashMap<AccountProperty.Type, AccountProperty> getProperties() {
		return properties;
	}

	public final void setProperties(HashMap<AccountProperty.Type, AccountProperty> properties) {
		this.properties = properties;
	}
}
