/*
 * Callback interface whose dataChanged receives a boolean named success.
 */
package de.lorrazo.budgetbuddy.android.model;

public interface DataListener {
	public void dataChanged(boolean success);
}
