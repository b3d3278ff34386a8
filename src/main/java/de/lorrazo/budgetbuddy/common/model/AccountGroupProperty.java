/*
 * A named value attached to an account group; the names that the client knows are those of Type.
 */
package de.lorrazo.budgetbuddy.common.model;

public class AccountGroupProperty {

	public enum Type {
		CURRENCY
	}

	private Type type;
	private String data;

	public AccountGroupProperty(Type type, String data) {
		this.type = type;
		this.data = data;
	}

	public final Type getType() {
		return type;
	}

	public final String getData() {
		return data;
	}
}
