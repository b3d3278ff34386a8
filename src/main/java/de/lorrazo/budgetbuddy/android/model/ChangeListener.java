/*
 * Callback interface with one no-argument notification method, dataChanged.
 */
package de.lorrazo.budgetbuddy.android.model;

public interface ChangeListener {
	void dataChanged();
}
