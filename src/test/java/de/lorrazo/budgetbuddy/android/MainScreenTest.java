/*
 * Walks the account list of a group that already has bookings. Tapping a row opens its action
 * menu, and Show subaccounts replaces the list with the children and fills the spinner with the
 * way back. Hidden and disabled accounts only appear once their settings are switched on.
 */
package de.lorrazo.budgetbuddy.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import de.lorrazo.budgetbuddy.TestServer;
import de.lorrazo.budgetbuddy.android.helpers.Config;
import de.lorrazo.budgetbuddy.android.model.AccountItem;
import de.lorrazo.budgetbuddy.android.model.DataReader;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** the main screen with a group */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void start() throws Exception {
		AppHost.reset();
		TestServer.start();
	}

	@After
	public void stop() {
		TestServer.stop();
	}

	@Test
	public void accountsOfTheCurrentParentWithTheirActionsAndTheWayBack() throws Exception {
		BudgetBuddy main = AppHost.bookkeepingApp("lea@example.org");
		ListView list = (ListView) main.findViewById(R.id.budgetList_gridview);
		// The top level shows five accounts, and the spinner for going back stays invisible until
		// a child level is shown.
		assertEquals(Arrays.asList("Adjustment Account $0.00", "Current Assets $75.00", "Expenses $25.00",
				"Income $100.00", "Opening Balance $0.00"), AppHost.rows(list));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.AccountGroupBackToParentSpinner).getVisibility());

		AppHost.tap(list, "Current Assets");
		// An account with children offers Show subaccounts.
		assertEquals(Arrays.asList("Add subaccount", "Create transaction", "Edit account", "Show subaccounts"),
				Arrays.asList(Arrays.stream(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems())
						.map(Object::toString).toArray()));
		AppHost.choose("Show subaccounts");
		list = (ListView) main.findViewById(R.id.budgetList_gridview);
		// The children's balances add up to the parent's: 100 + (-25) = 75.
		assertEquals(Arrays.asList("Bank Accounts $100.00", "Cash -$25.00"), AppHost.rows(list));
		Spinner way = (Spinner) main.findViewById(R.id.AccountGroupBackToParentSpinner);
		assertEquals(View.VISIBLE, way.getVisibility());
		assertEquals("All accounts", way.getAdapter().getItem(0).toString());
		// The spinner lists All accounts first and selects the parent whose children are shown.
		assertEquals("Current Assets", way.getSelectedItem().toString());

		AppHost.tap(list, "Cash");
		// A leaf account offers Show transactions in its place.
		assertEquals(Arrays.asList("Add subaccount", "Create transaction", "Edit account", "Show transactions"),
				Arrays.asList(Arrays.stream(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems())
						.map(Object::toString).toArray()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Selecting All accounts goes back to the five top-level rows.
		way.setSelection(0);
		AppHost.idle();
		assertEquals(5, ((ListView) main.findViewById(R.id.budgetList_gridview)).getAdapter().getCount());

		AccountItem phone = AppHost.account("Phone");
		phone.hidden = true;
		DataReader.getInstance().save(phone, false);
		AccountItem groceries = AppHost.account("Groceries");
		groceries.disabled = true;
		DataReader.getInstance().save(groceries, false);
		AppHost.tap((ListView) main.findViewById(R.id.budgetList_gridview), "Expenses");
		AppHost.choose("Show subaccounts");
		// With Phone hidden and Groceries disabled, Expenses shows no child at all.
		assertEquals(0, ((ListView) main.findViewById(R.id.budgetList_gridview)).getAdapter().getCount());
		Config.getInstance().saveSetting("showHidden", "true");
		Config.getInstance().saveSetting("showDisabled", "true");
		((Spinner) main.findViewById(R.id.AccountGroupBackToParentSpinner)).setSelection(0);
		AppHost.idle();
		AppHost.tap((ListView) main.findViewById(R.id.budgetList_gridview), "Expenses");
		AppHost.choose("Show subaccounts");
		assertEquals(Arrays.asList("Groceries $25.00", "Phone $0.00"), AppHost.rows((ListView) main.findViewById(R.id.budgetList_gridview)));
	}
}
