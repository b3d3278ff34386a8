/*
 * Base for syncable records, holding global_id; its getter and setter synchronize on the instance.
 */
package de.lorrazo.budgetbuddy.android.model;

public class BaseResource {
	public String global_id = "";

	public synchronized String getGlobal_id() {
		return global_id;
	}

	public synchronized void setGlobal_id(String global_id) {
		this.global_id = global_id;
	}

}
