/*
 * Empty activity with no behaviour of its own.
 */
package de.lorrazo.budgetbuddy.android;

import android.app.Activity;

public class AccountEntryActivity extends Activity {
}
