/*
 * An online account group as AccountGroupManager lists it: its id, name, properties, and whether
 * it is the user's active group or a template.
 */
package de.lorrazo.budgetbuddy.common.model;

import java.util.HashMap;

public class AccountGroup {

	private String id;
	private String name;
	private boolean active;
	private boolean template;
	private HashMap<AccountGroupProperty.Type, AccountGroupProperty> properties = new HashMap<AccountGroupProperty.Type, AccountGroupProperty>();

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

	public final boolean isActive() {
		return active;
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	public final boolean isTemplate() {
		return template;
	}

	public final void setTemplate(boolean template) {
		this.template = template;
	}

	public final HashMap<AccountGroupProperty.Type, AccountGroupProperty> getProperties() {
		return properties;
	}

	public final void setProperties(HashMap<AccountGroupProperty.Type, AccountGroupProperty> properties) {
		this.properties = properties;
	}
}
