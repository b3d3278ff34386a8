/*
 * A named value attached to an account; the names that the client knows are those of Type.
 */
package de.lorrazo.budgetbuddy.common.model;

public class AccountProperty {

	public enum Type {
		VAT
	}

	private Type type;
	private String data;

	public AccountProperty(Type type, String data) {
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
