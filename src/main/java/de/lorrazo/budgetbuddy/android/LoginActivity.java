/*
 * Collects the synchronization user name and password and validates them against the server before
 * storing them. Fields are prefilled from the SYNC_UN and SYNC_PW settings, or from the intent
 * extras when the device is not sync-locked. The OK button and the keyboard Done action both copy
 * the fields into mCurrentUserName and mCurrentPassword and start a background validation thread.
 * That thread posts MSG_LOGIN_VALID or MSG_LOGIN_INVALID to a UI-thread Handler, which dismisses
 * the progress dialog. On success the handler saves the credentials, sets RESULT_OK and finishes.
 */
package de.lorrazo.budgetbuddy.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.lorrazo.budgetbuddy.android.helpers.Config;
import de.lorrazo.budgetbuddy.android.synchronization.LoginManager;
import de.lorrazo.budgetbuddy.common.communication.ServerCommunicator;
import de.lorrazo.budgetbuddy.common.communication.ServerMessage;
import de.lorrazo.common.log.Log;

public class LoginActivity extends Activity {
	private static final Log LOG = Log.getLogger(LoginActivity.class.getSimpleName());
	private static final int MSG_LOGIN_INVALID = 9000;
	private static final int MSG_LOGIN_VALID = 9001;
	/**
	 * Public extra keys that let a caller prefill both fields; they are ignored when the
	 * SYNC_DEVICE setting is non-empty.
	 */
	public static final String EXTRA_USERNAME = "EXTRA_USERNAME";
	public static final String EXTRA_PASSWORD = "EXTRA_PASSWORD";
	private ProgressDialog mValidatingCredentialsProgress = null;
	/**
	 * Set only by the valid-login message; onDestroy uses it to warn about leaving without a
	 * validated login.
	 */
	private boolean mLoginValidated = false;
	/**
	 * Snapshot taken on the UI thread before each validation; the worker thread sends these values
	 * and the handler stores them.
	 */
	private String mCurrentUserName = null;
	private String mCurrentPassword = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	/**
	 * Created during construction on the main thread, so toasts and finish() in the callback run
	 * on the UI thread; returning true consumes the message.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_LOGIN_INVALID:
				if (mValidatingCredentialsProgress != null)
					mValidatingCredentialsProgress.dismiss();
				else
					LOG.severe("somethings wrong here, no progressdialog shown");
				// msg.obj holds the server message content from the failed validation; the
				// activity stays open so the user can correct and retry.
				Toast.makeText(LoginActivity.this, "your login could not be validated: " + msg.obj, Toast.LENGTH_LONG).show();
				break;
			case MSG_LOGIN_VALID:
				if (mValidatingCredentialsProgress != null)
					mValidatingCredentialsProgress.dismiss();
				else
					LOG.severe("somethings wrong here, no progressdialog shown");
				// Saves the snapshot that was validated, not the current field text, so edits made
				// during validation are not stored.
				Config.getInstance().saveSetting("SYNC_UN", mCurrentUserName);
				Config.getInstance().saveSetting("SYNC_PW", mCurrentPassword);
				mLoginValidated = true;
				Toast.makeText(LoginActivity.this, "your login was successfully validated", Toast.LENGTH_LONG).show();
				setResult(Activity.RESULT_OK);
				finish();
				break;
			}
			return true;
		}
	});

	private void init() {
		setContentView(R.layout.synchronizeoptionslayout);
		final EditText editTextUserName = (EditText) findViewById(R.id.synchronizeOptionsEditTextUserName);
		editTextUserName.setText(Config.getInstance().getSetting("SYNC_UN"));
		boolean syncDevice = false;
		// A non-empty SYNC_DEVICE setting locks the user name field and disables the extras
		// prefill below.
		if (Config.getInstance().getSetting("SYNC_DEVICE").length() > 0)
			syncDevice = true;
		if (syncDevice)
			editTextUserName.setEnabled(false);
		final EditText editTextPassword = (EditText) findViewById(R.id.synchronizeOptionsEditTextPassword);
		editTextPassword.setText(Config.getInstance().getSetting("SYNC_PW"));
		editTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done behaves like the OK button; any other action returns false so its default
				// handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					mCurrentUserName = editTextUserName.getText().toString();
					mCurrentPassword = editTextPassword.getText().toString();
					validateCredentials();
					return true;
				} else
					return false;
			}
		});
		editTextPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing a masked, non-empty password asks before clearing it; OK switches the
				// field to plain text and empties it, so later focus no longer asks because the
				// input type then equals TYPE_CLASS_TEXT, while cancel keeps the existing text.
				if (hasFocus) {
					// clear the password if we have entered one
					if (editTextPassword.getInputType() != InputType.TYPE_CLASS_TEXT && editTextPassword.getText().length() > 0)
						new AlertDialog.Builder(LoginActivity.this).setCancelable(false)
								.setTitle(R.string.mes_confirm_reenterpassword_h)
								.setMessage(R.string.mes_confirm_reenterpassword_t)
								.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT);
										editTextPassword.setText("");
										dialog.dismiss();
									}
								}).show();
				}
			}
		});
		Button okButton = (Button) findViewById(R.id.synchronizeOptionsButtonOK);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentUserName = editTextUserName.getText().toString();
				mCurrentPassword = editTextPassword.getText().toString();
				validateCredentials();
			}
		});
		if (!syncDevice) {
			// check if we have received a user name and password
			String userNameExtra = getIntent().getStringExtra(EXTRA_USERNAME);
			String passwordExtra = getIntent().getStringExtra(EXTRA_PASSWORD);
			// Extras are applied only when both are present, so a user name alone does not replace
			// the stored values.
			if (userNameExtra != null && passwordExtra != null) {
				editTextUserName.setText(userNameExtra);
				editTextPassword.setText(passwordExtra);
				okButton.requestFocus();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any destruction before a successful validation, such as pressing back, shows this
		// warning.
		if (!mLoginValidated)
			Toast.makeText(LoginActivity.this, "your login was not validated", Toast.LENGTH_LONG).show();
	}

	private void validateCredentials() {
		// Not cancelable, so the form is blocked until the handler dismisses the dialog with
		// either result.
		mValidatingCredentialsProgress = ProgressDialog.show(this, "", "validating credentials...", true, false);
		Runnable validateCredentialsTask = new Runnable() {
			@Override
			public void run() {
				ServerCommunicator serverCommunicator = new ServerCommunicator();
				LoginManager loginManager = new LoginManager(serverCommunicator);
				// Each attempt uses a fresh communicator and validates the snapshot values, not
				// the live field contents.
				ServerMessage loginMessage = loginManager.validateLogin(mCurrentUserName, mCurrentPassword);
				boolean success = ServerCommunicator.succeeded(loginMessage);
				if (success) {
					mHandler.sendEmptyMessage(MSG_LOGIN_VALID);
				} else {
					// A failure carries the server message content as obj for the toast text.
					android.os.Message msg = mHandler.obtainMessage(MSG_LOGIN_INVALID, loginMessage.content);
					mHandler.sendMessage(msg);
				}

			}
		};
		Thread thread = new Thread(validateCredentialsTask, "validate_credentials_thread");
		thread.start();
	}
}
