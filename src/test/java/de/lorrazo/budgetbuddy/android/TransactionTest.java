/*
 * drives the new-entry screen end to end under Robolectric against the local TestServer, with
 * AppHost opening screens, tapping list rows and answering dialogs. The main test picks and swaps
 * accounts, sets date and time through the pickers, attaches a picture through a faked gallery
 * row, and books a bad and then a good amount. It then checks the stored entry, its two movements,
 * the copied receipt file and the detail screen that opens that file. The other two tests check
 * that typed text survives a rebuild and an account switch, and that leaving takes two back
 * presses.
 */
package de.lorrazo.budgetbuddy.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import de.lorrazo.budgetbuddy.TestServer;
import de.lorrazo.budgetbuddy.android.helpers.Config;
import de.lorrazo.budgetbuddy.android.model.AccountEntry;
import de.lorrazo.budgetbuddy.android.model.DataReader;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** a new transaction, booked by the group's rules, with a receipt */
@RunWith(RobolectricTestRunner.class)
public class TransactionTest {

	/**
	 * the start screen, built in start() for each test; only the main test uses it.
	 */
	private BudgetBuddy main;

	@Before
	public void start() throws Exception {
		AppHost.reset();
		TestServer.start();
		main = AppHost.bookkeepingApp("nina@example.org");
	}

	@After
	public void stop() {
		TestServer.stop();
	}

	/**
	 * reads a button's label, which is how the tests see the chosen account, date and time.
	 */
	private static String button(Activity screen, int id) {
		return ((Button) screen.findViewById(id)).getText().toString();
	}

	/** picks an account in the chooser that the screen opened, starting from its top */
	private static void pick(CreateAccountEntryActivity screen, String parent, String account) throws Exception {
		// the chooser is the activity the screen started last, so the tap that opens it must come
		// before this call.
		ChooseAccountActivity chooser = AppHost.next(screen);
		Spinner way = (Spinner) chooser.findViewById(R.id.chooseAccountBackToParentSpinner);
		// a visible back-to-parent spinner means the chooser opened below the top level; choosing
		// its first item goes back up, so the parent's name can be found in the list.
		if (way.getVisibility() == View.VISIBLE) {
			way.setSelection(0);
			AppHost.idle();
		}
		AppHost.tap((ListView) chooser.findViewById(R.id.chooseAccountList), parent);
		AppHost.choose("Show subaccounts");
		AppHost.tap((ListView) chooser.findViewById(R.id.chooseAccountList), account);
		AppHost.choose("Select");
		// the chooser's result goes back to the screen, which then shows the picked account on the
		// button that opened the chooser.
		AppHost.handBack(screen, chooser);
	}

	@Test
	public void chooseAccountsDateTimeAndAmountThenBookWithAReceipt() throws Exception {
		AppHost.tap((ListView) main.findViewById(R.id.budgetList_gridview), "Current Assets");
		AppHost.choose("Show subaccounts");
		AppHost.tap((ListView) main.findViewById(R.id.budgetList_gridview), "Cash");
		AppHost.choose("Create transaction");
		// opened from the Cash row, the screen starts with Cash as its source.
		CreateAccountEntryActivity screen = AppHost.next(main);
		assertEquals("Cash", button(screen, R.id.newAccountEntryButtonChooseSourceAccount));

		screen.findViewById(R.id.newAccountEntryButtonChooseDestinationAccount).performClick();
		pick(screen, "Expenses", "Groceries");
		assertEquals("Groceries", button(screen, R.id.newAccountEntryButtonChooseDestinationAccount));
		screen.findViewById(R.id.newAccountEntryButtonChooseSourceAccount).performClick();
		// once the source holds an account, its button offers a menu rather than going straight to
		// the chooser.
		AppHost.choose("Choose new account");
		pick(screen, "Current Assets", "Bank Accounts");
		assertEquals("Bank Accounts", button(screen, R.id.newAccountEntryButtonChooseSourceAccount));
		screen.findViewById(R.id.newAccountEntryButtonChooseDestinationAccount).performClick();
		// switching swaps both buttons; the second switch below restores Bank Accounts as source
		// and Groceries as destination, the direction the booking is checked in.
		AppHost.choose("Switch accounts");
		assertEquals("Groceries", button(screen, R.id.newAccountEntryButtonChooseSourceAccount));
		assertEquals("Bank Accounts", button(screen, R.id.newAccountEntryButtonChooseDestinationAccount));
		screen.findViewById(R.id.newAccountEntryButtonChooseSourceAccount).performClick();
		AppHost.choose("Switch accounts");

		screen.findViewById(R.id.newAccountEntryValueDateButton).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so 3 is April, shown as "Apr 7, 2026".
		date.updateDate(2026, 3, 7);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		screen.findViewById(R.id.newAccountEntryValueTimeButton).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(14, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// lets the posted button updates run before the labels are read.
		AppHost.idle();
		assertEquals("Apr 7, 2026", button(screen, R.id.newAccountEntryValueDateButton));
		// newer locale data puts a narrow no-break space before PM; it becomes a plain space so
		// the text compares.
		assertEquals("2:30 PM", button(screen, R.id.newAccountEntryValueTimeButton).replace('\u202f', ' '));

		File picture = File.createTempFile("picture", ".jpg");
		Files.write(picture.toPath(), new byte[] { 9, 8, 7 });
		screen.findViewById(R.id.newAccountEntryImageButton).performClick();
		// the same picker request is answered twice below, first with an image the resolver has no
		// row for, then with one it has.
		ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		// an image that the gallery finds no row for leaves the entry without a receipt
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
				new android.content.Intent().setData(Uri.parse("content://gallery.example/images/0")));
		assertNull(screen.findViewById(R.id.newAccountEntryImageButton).getTag());
		Uri image = Uri.parse("content://gallery.example/images/1");
		final String path = picture.getAbsolutePath();
		// the resolver answers this URI with a row whose every column is the temp file's path,
		// which the screen then keeps as the button's tag.
		shadowOf(screen.getContentResolver()).setCursor(image, new BaseCursor() {
			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public String getString(int column) {
				return path;
			}

			@Override
			public void close() {
			}
		});
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new android.content.Intent().setData(image));
		// once a picture is chosen, the tag holds the receipt's file path.
		assertEquals(picture.getAbsolutePath(), screen.findViewById(R.id.newAccountEntryImageButton).getTag());

		((EditText) screen.findViewById(R.id.newAccountEntryEntryText)).setText("Supermarket");
		((EditText) screen.findViewById(R.id.newAccountEntryAmount)).setText("12,5x");
		// "12,5x" is rejected: a toast appears and the screen stays open; the toast is awaited as
		// it may be shown after the click returns.
		screen.findViewById(R.id.newAccountEntryButtonOK).performClick();
		AppHost.await(() -> "Please check your input.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
		((EditText) screen.findViewById(R.id.newAccountEntryAmount)).setText("12.5");
		screen.findViewById(R.id.newAccountEntryButtonOK).performClick();
		// "12.5" is accepted and the screen finishes at once.
		assertTrue(screen.isFinishing());

		assertEquals(87.5, AppHost.account("Bank Accounts").balance, 0.001);
		assertEquals(37.5, AppHost.account("Groceries").balance, 0.001);
		// count() returns the query's single value, here the new entry's id.
		int entryId = AppHost.count("select id from AccountEntries where title = 'Supermarket'");
		AccountEntry entry = (AccountEntry) DataReader.getInstance().get(new AccountEntry(), entryId);
		// the failure message shows the stored value date, which must begin with the picked April
		// 7 at 14:30.
		assertTrue(entry.valueDate, entry.valueDate.startsWith("2026-04-07T14:30"));
		// the source loses 12.5 and the destination gains it, one movement each.
		assertEquals(1, AppHost.count("select count(*) from AccountMovements where accountEntryId = " + entryId
				+ " and accountId = " + AppHost.account("Bank Accounts").id + " and amount = -12.5"));
		assertEquals(1, AppHost.count("select count(*) from AccountMovements where accountEntryId = " + entryId
				+ " and accountId = " + AppHost.account("Groceries").id + " and amount = 12.5"));
		// the receipt name joins the open group's local id, "_e", the entry id and ".jpg"; the
		// file of that name in the app's private files must hold the picture's three bytes.
		String receipt = DataReader.getInstance().GetLastOpened().id + "_e" + entryId + ".jpg";
		assertEquals(receipt, Config.getInstance().getReceiptFile(entryId));
		assertArrayEquals(new byte[] { 9, 8, 7 }, Files.readAllBytes(main.getFileStreamPath(receipt).toPath()));
		// the booking leaves one queued action of this type for the entry.
		assertEquals(1, AppHost.count("select count(*) from Actions where recourceType = 51 and resourceId = " + entryId));
		// a fresh detail screen for the stored entry shows the receipt button.
		AccountEntryDetailActivity details = Robolectric.buildActivity(AccountEntryDetailActivity.class,
				new android.content.Intent().putExtra("accountEntry", entry)).setup().get();
		assertEquals(View.VISIBLE, details.findViewById(R.id.accountEntryTextReceiptImageButton).getVisibility());
		details.findViewById(R.id.accountEntryTextReceiptImageButton).performClick();
		android.content.Intent view = shadowOf(details).getNextStartedActivity();
		assertEquals("content", view.getData().getScheme());
		// the viewer gets a content URI with a read grant, and the bytes read back through it
		// match the picture.
		assertTrue((view.getFlags() & android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (java.io.InputStream in = details.getContentResolver().openInputStream(view.getData())) {
			assertArrayEquals(new byte[] { 9, 8, 7 }, in.readAllBytes());
		}
	}

	@Test
	public void typedTitleAndAmountOutlastARebuildAndASwitch() throws Exception {
		// the screen is built directly, with an amount and both accounts passed as extras.
		org.robolectric.android.controller.ActivityController<CreateAccountEntryActivity> controller = Robolectric.buildActivity(
				CreateAccountEntryActivity.class, new android.content.Intent().putExtra("amount", 3.0)
						.putExtra("selectedSourceAccount", AppHost.account("Cash"))
						.putExtra("selectedDestinationAccount", AppHost.account("Groceries"))).setup();
		((EditText) controller.get().findViewById(R.id.newAccountEntryEntryText)).setText("Rent");
		((EditText) controller.get().findViewById(R.id.newAccountEntryAmount)).setText("700");
		// recreate() rebuilds the screen as on a configuration change; the typed title and amount
		// must come back.
		CreateAccountEntryActivity screen = controller.recreate().get();
		// a result with no data must leave the typed fields alone.
		screen.onActivityResult(1003, Activity.RESULT_OK, null);
		assertEquals("Rent", ((EditText) screen.findViewById(R.id.newAccountEntryEntryText)).getText().toString());
		assertEquals("700", ((EditText) screen.findViewById(R.id.newAccountEntryAmount)).getText().toString());
		((EditText) screen.findViewById(R.id.newAccountEntryAmount)).setText("800");
		screen.findViewById(R.id.newAccountEntryButtonChooseSourceAccount).performClick();
		// switching the accounts keeps the amount typed just before.
		AppHost.choose("Switch accounts");
		assertEquals("Groceries", button(screen, R.id.newAccountEntryButtonChooseSourceAccount));
		assertEquals("800", ((EditText) screen.findViewById(R.id.newAccountEntryAmount)).getText().toString());
	}

	@Test
	public void backOnlyWarnsOnceThenLeaves() {
		// each press is sent as a key-down and a key-up; the first only shows a hint and leaves
		// the screen open, the second finishes it.
		CreateAccountEntryActivity screen = Robolectric.buildActivity(CreateAccountEntryActivity.class).setup().get();
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("Tap back again to close", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
	}
}
