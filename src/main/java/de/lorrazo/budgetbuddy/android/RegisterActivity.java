/*
 * Runs the registration screen: it checks the email and password input, performs the registration
 * call on a background thread, and reports the outcome through a Handler on the main thread. A
 * button click posts MSG_REGISTER instead of calling register directly. register then either shows
 * a validation error or shows a non-cancellable progress dialog and starts the thread. The thread
 * stores the credentials and posts success, or posts failure carrying the result map's "content"
 * entry. On success, the credentials go back to the caller with RESULT_OK.
 */
package de.lorrazo.budgetbuddy.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import de.lorrazo.budgetbuddy.common.logic.LoginManager;
import de.lorrazo.common.log.Log;

import java.util.HashMap;

public class RegisterActivity extends Activity {

    private static final Log LOG = Log.getLogger(RegisterActivity.class.getSimpleName());

    /**
     * Message codes read by mHandler; only the failure message carries a payload, in obj.
     */
    private static final int MSG_REGISTER = 9000;
    private static final int MSG_REGISTER_FAILED = 9001;
    private static final int MSG_REGISTER_SUCCESS = 9002;

    private ProgressDialog mProgressDialog = null;
    /**
     * Written by the background thread just before it posts success, and read on the main thread
     * when the user confirms.
     */
    private String mRegisteredEmail = null;
    private String mRegisteredPassword = null;
    /**
     * Once set, mHandler drops every message, so no dialog is built for a destroyed activity.
     */
    private boolean mDestroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	setContentView(R.layout.registerlayout);
	super.onCreate(savedInstanceState);

	Button registerButton = (Button) findViewById(R.id.RegisterRegisterButton);
	registerButton.setOnClickListener(new Button.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// Routing through the handler makes register run from the main thread's queue, behind the
		// same mDestroyed check as the results.
		mHandler.sendEmptyMessage(MSG_REGISTER);

	    }
	});

    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	// The registration thread may still answer: its message is dropped and its dialog closed.
	mDestroyed = true;
	if (mProgressDialog != null) {
	    mProgressDialog.dismiss();
	}
    }

    /**
     * The Handler is created while the activity is constructed, so this callback runs on the main
     * thread even when the background thread sends to it.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
	@Override
	public boolean handleMessage(Message msg) {
	    if (mDestroyed) {
		return true;
	    }
	    switch (msg.what) {
	    case MSG_REGISTER:
		register();
		break;
	    case MSG_REGISTER_FAILED:

		if (mProgressDialog != null) {
		    mProgressDialog.dismiss();
		} else {
		    LOG.severe("something wrong as progress dialog was not showing!");
		}
		String error = getString(R.string.err_mess_register);
		// A missing "content" entry leaves obj null, and concatenation then appends the text
		// "null".
		error += msg.obj;
		new AlertDialog.Builder(RegisterActivity.this).setTitle(R.string.error).setMessage(error)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			    }
			}).show();
		break;
	    case MSG_REGISTER_SUCCESS:
		if (mProgressDialog != null) {
		    mProgressDialog.dismiss();
		} else {
		    LOG.severe("something wrong as progress dialog was not showing!");
		}
		new AlertDialog.Builder(RegisterActivity.this).setTitle(R.string.success)
			.setMessage(R.string.mes_register_result)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent data = new Intent();
				// The caller receives the email under EXTRA_USERNAME and the password under
				// EXTRA_PASSWORD.
				data.putExtra("EXTRA_USERNAME", mRegisteredEmail);
				data.putExtra("EXTRA_PASSWORD", mRegisteredPassword);
				setResult(RESULT_OK, data);
				finish();
			    }
			}).show();
		break;
	    }
	    return true;
	}
    });

    private void register() {

	EditText email = (EditText) findViewById(R.id.RegisterEmailEditText);
	EditText repeatEmail = (EditText) findViewById(R.id.RegisterRepeatEmailEditText);
	EditText password = (EditText) findViewById(R.id.RegisterEditTextPassword);
	EditText repeatPassword = (EditText) findViewById(R.id.RegisterEditTextRepeatPassword);

	final String strEmail = email.getText().toString();
	final String strRepeatEmail = repeatEmail.getText().toString();
	final String strPassword = password.getText().toString();
	final String strRepeatPassword = repeatPassword.getText().toString();

	String error = null;

	// The domain needs at least one label ending in a dot, followed by letters, so a domain
	// without any dot fails.
	boolean emailValid = strEmail.matches("[a-zA-Z0-9._-]+@([a-zA-Z0-9-]+\\.)+[a-zA-Z]+");
	// Checks run in order and only the first failing one is shown.
	if (!emailValid) {
	    error = getString(R.string.RegisterErrorInvalidEmail);
	} else if (!strEmail.equals(strRepeatEmail)) {
	    error = getString(R.string.RegisterErrorEmailNoMatch);
	} else if (!strPassword.matches("^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,25}$")) {
	    error = getString(R.string.RegisterErrorInvalidPassword);
	} else if (!strPassword.equals(strRepeatPassword)) {
	    error = getString(R.string.RegisterErrorPasswordNoMatch);
	}

	if (error != null) {
	    new AlertDialog.Builder(RegisterActivity.this).setTitle(R.string.error).setMessage(error)
		    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    dialog.dismiss();
			}
		    }).show();
	} else {

	    // Cleared before each attempt so a failed attempt leaves both fields null.
	    mRegisteredPassword = null;
	    mRegisteredEmail = null;
	    Runnable registerTask = new Runnable() {
		@Override
		public void run() {

		    LoginManager loginManager = new LoginManager();
		    HashMap<String, String> resultMap = new HashMap<String, String>();
		    // The email is passed both as the first and the third argument; the result map is read
		    // only on failure.
		    if (loginManager.register(strEmail, strPassword, strEmail, resultMap)) {
			mRegisteredPassword = strPassword;
			mRegisteredEmail = strEmail;
			mHandler.sendEmptyMessage(MSG_REGISTER_SUCCESS);
		    } else {
			Message msg = mHandler.obtainMessage(MSG_REGISTER_FAILED, resultMap.get("content"));
			mHandler.sendMessage(msg);
		    }

		}
	    };
	    // Indeterminate and not cancellable, so it stays until a result message or onDestroy
	    // dismisses it.
	    mProgressDialog = ProgressDialog.show(this, "", getString(R.string.registering), true, false);
	    new Thread(registerTask, "registerthread").start();
	}

    }
}
