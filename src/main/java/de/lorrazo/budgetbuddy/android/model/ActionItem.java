/*
 * Plain record matching a row of the Actions table, with no global_id.
 */
package de.lorrazo.budgetbuddy.android.model;

public class ActionItem {
	public int id = -1;
	public int recourceType = -1;
	public int resourceId = -1;
	public int actionType = -1;
}
