/*
 * Drives registration, login and the first connection of an online group through the real screens,
 * against the stub server started before each test. register() fills the four fields of the
 * register screen, taps the button and returns the newest alert's message, which for bad input is
 * the validation text. Each finished screen is passed to AppHost.handBack with the main screen
 * before the next screen is taken from the main screen with AppHost.next.
 */
package de.lorrazo.budgetbuddy.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.lorrazo.budgetbuddy.TestServer;
import de.lorrazo.budgetbuddy.android.helpers.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** register, log in and connect the online account group */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	@Before
	public void start() throws Exception {
		AppHost.reset();
		TestServer.start();
		AppHost.settings("CURRENTAPPVERSION", "1.0.6");
	}

	@After
	public void stop() {
		TestServer.stop();
	}

	/**
	 * It reads the newest alert, so a call that raises no new alert returns the previous message.
	 */
	private static String register(RegisterActivity screen, String email, String repeat, String password,
			String repeatPassword) {
		((EditText) screen.findViewById(R.id.RegisterEmailEditText)).setText(email);
		((EditText) screen.findViewById(R.id.RegisterRepeatEmailEditText)).setText(repeat);
		((EditText) screen.findViewById(R.id.RegisterEditTextPassword)).setText(password);
		((EditText) screen.findViewById(R.id.RegisterEditTextRepeatPassword)).setText(repeatPassword);
		screen.findViewById(R.id.RegisterRegisterButton).performClick();
		AppHost.idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void registerThenLogInWithTheRegisteredCredentials() throws Exception {
		BudgetBuddy main = AppHost.startMain().get();
		main.findViewById(R.id.AccountGroupButtonRegister).performClick();
		RegisterActivity screen = AppHost.next(main);
		// Validation is checked in this order: address format, matching addresses, the password
		// rule, then matching passwords.
		assertEquals("Please enter a valid e-mail address.", register(screen, "gina", "gina", "Secret123", "Secret123"));
		assertEquals("The e-mail addresses do not match.",
				register(screen, "gina@example.org", "gina@example.com", "Secret123", "Secret123"));
		assertTrue(register(screen, "gina@example.org", "gina@example.org", "secret", "secret").startsWith("The password needs"));
		assertEquals("The passwords do not match.",
				register(screen, "gina@example.org", "gina@example.org", "Secret123", "Secret124"));

		// Mixed case in the address is kept, since the server stub holds the user under exactly
		// that spelling.
		register(screen, "Gina@Mail.Example-2.org", "Gina@Mail.Example-2.org", "Secret123", "Secret123");
		// The success dialog only appears once the server has answered, so this waits for it
		// instead of idling once.
		AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE) != null
				&& "Success".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		assertTrue(TestServer.stub.users.containsKey("Gina@Mail.Example-2.org"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		AppHost.handBack(main, screen);

		// The login screen opens already filled with the newly registered credentials.
		LoginActivity login = AppHost.next(main);
		assertEquals("Gina@Mail.Example-2.org", ((TextView) login.findViewById(R.id.synchronizeOptionsEditTextUserName)).getText().toString());
		EditText password = (EditText) login.findViewById(R.id.synchronizeOptionsEditTextPassword);
		assertEquals("Secret123", password.getText().toString());
		// the stored password is cleared on request; the field then takes a new one as text
		password.getOnFocusChangeListener().onFocusChange(password, true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals("", password.getText().toString());
		assertEquals(android.text.InputType.TYPE_CLASS_TEXT, password.getInputType());

		// left while the server is still answering: the progress closes and the answer is dropped
		org.robolectric.android.controller.ActivityController<RegisterActivity> leaving = Robolectric.buildActivity(RegisterActivity.class).setup();
		android.app.Dialog progress;
		// The screen is destroyed inside a block synchronized on the stub, and the progress dialog
		// is checked while the block is still held.
		synchronized (TestServer.stub) {
			register(leaving.get(), "jo@example.org", "jo@example.org", "Secret123", "Secret123");
			progress = ShadowDialog.getLatestDialog();
			leaving.destroy();
			assertFalse(progress.isShowing());
		}
		// Waits for the thread named registerthread to end, so its answer has come in before
		// checking that it raised no new dialog.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("registerthread")) {
				thread.join();
			}
		}
		AppHost.idle();
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	@Test
	public void aWrongPasswordIsNotValidated() throws Exception {
		TestServer.webLogin("hans@example.org", "Secret123");
		BudgetBuddy main = AppHost.startMain().get();
		main.findViewById(R.id.AccountGroupButtonCreateNew).performClick();
		LoginActivity login = AppHost.next(main);
		((EditText) login.findViewById(R.id.synchronizeOptionsEditTextUserName)).setText("hans@example.org");
		((EditText) login.findViewById(R.id.synchronizeOptionsEditTextPassword)).setText("wrong");
		login.findViewById(R.id.synchronizeOptionsButtonOK).performClick();
		AppHost.await(() -> ShadowToast.getTextOfLatestToast() != null);
		// A rejected password keeps the login screen open and stores neither a user name nor a
		// device.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("your login could not be validated: wrong"));
		assertFalse(login.isFinishing());
		assertEquals("", Config.getInstance().getSetting("SYNC_UN"));
		assertEquals("", Config.getInstance().getSetting("SYNC_DEVICE"));

		android.app.Dialog before = ShadowDialog.getLatestDialog();
		// Without stored credentials the connect screen finishes straight away and opens no
		// dialog.
		assertTrue(Robolectric.buildActivity(CreateAccountGroupActivity.class).setup().get().isFinishing());
		AppHost.idle();
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void logInThenConnectOnceTheGroupIsConfiguredOnline() throws Exception {
		String token = TestServer.webLogin("ida@example.org", "Secret123");
		BudgetBuddy main = AppHost.startMain().get();
		main.findViewById(R.id.AccountGroupButtonCreateNew).performClick();
		LoginActivity login = AppHost.next(main);
		((EditText) login.findViewById(R.id.synchronizeOptionsEditTextUserName)).setText("ida@example.org");
		((EditText) login.findViewById(R.id.synchronizeOptionsEditTextPassword)).setText("Secret123");
		login.findViewById(R.id.synchronizeOptionsButtonOK).performClick();
		AppHost.await(() -> login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("ida@example.org", Config.getInstance().getSetting("SYNC_UN"));
		assertEquals("Secret123", Config.getInstance().getSetting("SYNC_PW"));
		// A successful login stores a device id starting with hash, and the server lists it for
		// the user.
		assertTrue(TestServer.stub.users.get("ida@example.org").devices.contains(Config.getInstance().getSetting("SYNC_DEVICE")));
		assertTrue(Config.getInstance().getSetting("SYNC_DEVICE").startsWith("hash"));
		AppHost.handBack(main, login);

		CreateAccountGroupActivity connect = AppHost.next(main);
		// The connect screen first reports that no group is configured online; once one is
		// configured on the server, confirming retries and succeeds.
		AppHost.await(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("Your account is not yet configured"));
		AlertDialog notConfigured = ShadowAlertDialog.getLatestAlertDialog();

		TestServer.configureGroup(token, "Home");
		notConfigured.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.await(() -> connect.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
		AppHost.handBack(main, connect);
		assertEquals("Home", ((TextView) main.findViewById(R.id.AccountGroupAccountListHeading)).getText().toString());
		// The connected group's name becomes the heading, and the list shows five rows.
		assertEquals(5, ((ListView) main.findViewById(R.id.budgetList_gridview)).getAdapter().getCount());
	}
}
