/*
 * Checks what the main screen shows at start, depending on the stored settings and data. This
 * covers the update notice, the register buttons that a known device hides, the about screen and
 * the options menu. The first test finds no menu, while the last finds three items once a group is
 * saved.
 */
package de.lorrazo.budgetbuddy.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import de.lorrazo.budgetbuddy.android.model.AccountGroupItem;
import de.lorrazo.budgetbuddy.android.model.AccountItem;
import de.lorrazo.budgetbuddy.android.model.DataReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** the start, the about screen and the main screen's options menu */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void reset() throws Exception {
		AppHost.reset();
	}

	@Test
	public void firstStartShowsTheUpdateDialogThenTheNoDataScreen() {
		BudgetBuddy main = AppHost.startMain().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// After reset, the start shows the update notice naming the current version.
		assertEquals("The app was updated to version 1.0.6.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.AccountGroupButtonCreateNew).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.AccountGroupButtonRegister).getVisibility());
		// Without any group, the options menu is not created.
		assertFalse(main.onCreateOptionsMenu(new RoboMenu(main)));

		main.findViewById(R.id.AccountGroupButtonRegister).performClick();
		// The register button starts the register screen, whose class the next started intent
		// names.
		assertEquals(RegisterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aKnownDeviceHidesRegistration() {
		// A stored device id hides both the register button and its text.
		AppHost.settings("CURRENTAPPVERSION", "1.0.6", "SYNC_DEVICE", "hash1");
		BudgetBuddy main = AppHost.startMain().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.AccountGroupButtonCreateNew).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.AccountGroupButtonRegister).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.FirstUserTextViewRegister).getVisibility());
	}

	@Test
	public void aboutOpensFromTheVersionDialog() throws Exception {
		BudgetBuddy main = AppHost.startMain().get();
		// The positive button of the version dialog opens the about screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AboutActivity about = AppHost.next(main);
		assertNotNull(((WebView) about.findViewById(R.id.aboutWebview)));
		assertTrue(shadowOf((WebView) about.findViewById(R.id.aboutWebview)).getLastLoadData().data.contains("Double-entry"));
		about.findViewById(R.id.aboutButtonVisitWebsite).performClick();
		// The website button sends an ACTION_VIEW intent for a web address.
		Intent website = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, website.getAction());
		assertEquals("www.finance-app.example", website.getData().getHost());
	}

	@Test
	public void theOptionsMenuOpensAboutQuickstartAndQuits() throws Exception {
		AppHost.settings("CURRENTAPPVERSION", "1.0.6");
		// The first start sets up the database. The group and its root are then saved directly and
		// the reader is reset, and a second start builds the screen whose menu is tested.
		AppHost.startMain();
		AccountGroupItem group = new AccountGroupItem();
		group.name = "Home";
		DataReader.getInstance().save(group, false);
		AccountItem root = new AccountItem();
		root.name = "root";
		root.accountGroupId = group.id;
		DataReader.getInstance().save(root, false);
		DataReader.getInstance().reset();

		BudgetBuddy main = AppHost.startMain().get();
		RoboMenu menu = new RoboMenu(main);
		assertTrue(main.onCreateOptionsMenu(menu));
		// There are three entries in order: About, help and Quit.
		assertEquals(3, menu.size());
		assertEquals("About", menu.getItem(0).getTitle().toString());

		main.onOptionsItemSelected(menu.getItem(0));
		assertTrue(AppHost.next(main) instanceof AboutActivity);
		main.onOptionsItemSelected(menu.getItem(1));
		BBHelpActivity help = AppHost.next(main);
		// The middle entry opens the help screen, with the quickstart page passed as helpId.
		assertEquals(R.raw.quickstart, help.getIntent().getIntExtra("helpId", 0));
		assertTrue(shadowOf((WebView) help.findViewById(R.id.helpWebview)).getLastLoadData().data.contains("Quickstart"));
		assertEquals("Quit", menu.getItem(2).getTitle().toString());
		// Quit finishes the main screen.
		main.onOptionsItemSelected(menu.getItem(2));
		assertTrue(main.isFinishing());
	}
}
