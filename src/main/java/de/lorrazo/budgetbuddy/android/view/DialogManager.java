/*
 * Singleton that forwards UI actions to the BudgetBuddy activity instance: finishing it, showing
 * its choose-account dialog, starting the account-entry screen and passing on context-menu picks.
 * Its only state is a layout id that nothing here reassigns, so every call depends on
 * BudgetBuddy.getInstance() returning a live activity.
 */
package de.lorrazo.budgetbuddy.android.view;

import android.content.Intent;
import android.view.MenuItem;

import de.lorrazo.budgetbuddy.android.BudgetBuddy;
import de.lorrazo.budgetbuddy.android.CreateAccountEntryActivity;
import de.lorrazo.budgetbuddy.android.R;

public class DialogManager {
    private int currentLayoutId = R.layout.accountgrouplayout;

    public static final int  DIALOG_NEWBUDGET = 100;
    public static final int  DIALOG_NEWACCOUNTENTRY = 101;
    public static final int  DIALOG_CHOOSEACCOUNT = 102;
    public static final int BUDGET_LIST_GRIDVIEW_CONTEXT_DELETE = 10;
    public static final int BUDGET_LIST_GRIDVIEW_CONTEXT_EDIT = 11;
    private static DialogManager instance = null;

    /**
     * Lazily creates the one instance; synchronized so that concurrent first calls cannot create
     * two.
     */
    public synchronized static DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    public void exitApplication() {
        BudgetBuddy.getInstance().finish();
    }

    public void showChooseAccountDialog() {
        BudgetBuddy.getInstance().showDialog(DIALOG_CHOOSEACCOUNT);
    }

    /**
     * The delete and edit ids are reported as handled with no further action here. Every other id
     * goes to the activity, and the activity's answer is returned.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case BUDGET_LIST_GRIDVIEW_CONTEXT_DELETE:
            case BUDGET_LIST_GRIDVIEW_CONTEXT_EDIT:
            {
                break;
            }
            default:
            {
                consumed = BudgetBuddy.getInstance().onContextItemSelected(item);
                break;
            }
        }
        return consumed;
    }

    public int getCurrentLayoutID() {
        return currentLayoutId;
    }

    public void addNewAccountEntry() {
        Intent myIntent = new Intent(BudgetBuddy.getInstance(), CreateAccountEntryActivity.class);
        // The activity receives the outcome under request code 12345 in its result callback.
        BudgetBuddy.getInstance().startActivityForResult(myIntent, 12345);
    }
}
