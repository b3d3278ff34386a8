/*
 * Singleton that builds and handles the options menu of the BudgetBuddy activity.
 * onCreateOptionsMenu adds About and Quickstart in group MENUGROUP_BUDGETSCREEN and Quit in group
 * 0. onOptionsItemSelected then maps the chosen id to an action: quitting through DialogManager,
 * starting the about screen, opening the help URI in a viewer, or starting the quickstart help
 * screen.
 */
package de.lorrazo.budgetbuddy.android.view;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import de.lorrazo.budgetbuddy.android.AboutActivity;
import de.lorrazo.budgetbuddy.android.BBHelpActivity;
import de.lorrazo.budgetbuddy.android.BudgetBuddy;
import de.lorrazo.budgetbuddy.android.R;
import de.lorrazo.budgetbuddy.android.helpers.Config;

public class MenuManager {
    private static MenuManager instance = null;
    public final static int MENUGROUP_BUDGETSCREEN = 101;
    public final static int MENU_QUICKSTART = 80003;
    public final static int MENU_HELP = 80002;


    /**
     * Lazily creates the single instance under the class lock.
     */
    public synchronized static MenuManager getInstance() {
        if (instance == null) {
            instance = new MenuManager();
        }
        return instance;
    }


    public final static int MENU_ABOUT = 80001;
    public static final int MENU_EDIT_ACCOUNT = 203;

    /**
     * Always true, so the menu is shown unchanged each time it opens.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    public void onOptionsMenuClosed(Menu menu) {
    }

    /**
     * Every branch, including unknown ids, returns true, so no selection is passed on to other
     * handlers.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_QUIT: {
                DialogManager.getInstance().exitApplication();
                return true;
            }
            case MENU_ABOUT: {
                Intent aboutActivityIntent = new Intent(BudgetBuddy.getInstance(), AboutActivity.class);
                BudgetBuddy.getInstance().startActivityForResult(aboutActivityIntent, 123457);
                return true;
            }
            case MENU_HELP: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The URI comes from Config.createHelpURI and is opened with ACTION_VIEW by
                // whichever app handles it. No result callback is requested.
                intent.setData(Config.getInstance().createHelpURI(BudgetBuddy.getInstance()));
                BudgetBuddy.getInstance().startActivity(intent);
                return true;
            }
            case MENU_QUICKSTART: {
                Intent quickstartHelpActivity = new Intent(BudgetBuddy.getInstance(), BBHelpActivity.class);
                // The raw resource id of the quickstart text is passed under the helpId extra, and
                // the result comes back under request code 123458.
                quickstartHelpActivity.putExtra("helpId",R.raw.quickstart);
                BudgetBuddy.getInstance().startActivityForResult(quickstartHelpActivity, 123458);
                return true;
            }
            default:
                return true;
        }

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(MENUGROUP_BUDGETSCREEN, MENU_ABOUT, 0, R.string.MENU_ABOUT)
                .setIcon(android.R.drawable.ic_menu_info_details);
        menu.add(MENUGROUP_BUDGETSCREEN, MENU_QUICKSTART, 0, R.string.MENU_QUICKSTART)
                .setIcon(android.R.drawable.ic_menu_help);
        menu.add(0, MENU_QUIT, 0, R.string.MENU_QUIT)
                .setIcon(android.R.drawable.ic_lock_power_off);
        return true;
    }

    /**
     * Declared after the switch that uses it. Constant values are resolved at compile time, so its
     * position does not matter.
     */
    public static final int MENU_QUIT = 999999;

}
