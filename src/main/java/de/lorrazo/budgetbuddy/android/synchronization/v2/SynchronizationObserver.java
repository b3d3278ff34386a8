/*
 * Callback that receives each new synchronization state as it changes.
 */
package de.lorrazo.budgetbuddy.android.synchronization.v2;

public interface SynchronizationObserver {
	void stateChanged(SynchronizationService.State newState);
}
