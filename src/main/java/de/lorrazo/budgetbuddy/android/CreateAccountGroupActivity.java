/*
 * Fetches the user's account groups from the server and, when one is active and not a template,
 * broadcasts an update trigger so the synchronization service downloads it. onCreate checks stored
 * credentials, registers a synchronization observer and starts a background thread that logs in,
 * lists the groups and logs out. That thread reports back through a Handler on the UI thread with
 * one of two message codes. The observer finishes the activity with RESULT_OK once the service
 * reports FINISHED. Clearing mHandler, done by both the observer and onDestroy, tells a fetch
 * thread that is still running to post nothing.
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
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import de.lorrazo.budgetbuddy.android.logic.NotificationManager;
import de.lorrazo.budgetbuddy.android.synchronization.LoginManager;
import de.lorrazo.budgetbuddy.android.synchronization.v2.SynchronizationObserver;
import de.lorrazo.budgetbuddy.android.synchronization.v2.SynchronizationService;
import de.lorrazo.budgetbuddy.common.communication.ServerCommunicator;
import de.lorrazo.budgetbuddy.common.communication.ServerMessage;
import de.lorrazo.budgetbuddy.common.logic.AccountGroupManager;
import de.lorrazo.budgetbuddy.common.model.AccountGroup;
import de.lorrazo.common.log.Log;

import java.util.ArrayList;

public class CreateAccountGroupActivity extends Activity {
	private static final Log LOG = Log.getLogger(CreateAccountGroupActivity.class.getSimpleName());
	/**
	 * First active group found by initAccountGroups; handleCreateAccountGroup decides from it
	 * whether to trigger a download.
	 */
	private AccountGroup remotelyActiveGroup = null;
	/**
	 * Written by the fetch thread; null means "not fetched yet", so init fetches again whenever it
	 * is null.
	 */
	private ArrayList<AccountGroup> groups = null;
	private ProgressDialog mProgressDialog = null;
	private static final int MSG_FETCH_GROUPS_FAILED = 9900;
	private static final int MSG_FETCH_GROUPS_SUCCESS = 9901;
	/**
	 * Acts only on FINISHED, and only once a progress dialog has been created, that is, after this
	 * activity has started fetching.
	 */
	private SynchronizationObserver mSynchronizationObserver = new SynchronizationObserver() {
		@Override
		public void stateChanged(SynchronizationService.State state) {
			if (state == SynchronizationService.State.FINISHED)
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					groups = null;
					// Nulling the handler makes a fetch thread that finishes later skip posting to
					// an activity that is finishing.
					mHandler = null;
					SynchronizationService.removeObserver(mSynchronizationObserver);
					setResult(Activity.RESULT_OK);
					finish();
				}
		}
	};

	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs on the UI
	 * thread where dialogs can be shown.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(android.os.Message msg) {
			if (hasWindowFocus()) {
				LOG.severe("activity closed, ignoring message");
				return false;
			}
			switch (msg.what) {
			case MSG_FETCH_GROUPS_FAILED:
				if (mProgressDialog == null) {
					LOG.severe("progress dialog is NULL");
					break;
				}
				mProgressDialog.dismiss();
				String s = "could "
						+ " not fetch accountgroups";
				// Only the login-failure path attaches msg.obj (the server message content), so a
				// null group list shows just the base text.
				if (msg.obj != null)
					s += ":  " + msg.obj;
				new AlertDialog.Builder(CreateAccountGroupActivity.this).setTitle(R.string.error).setMessage(s)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// OK retries by showing a new progress dialog and starting another
								// fetch thread.
								initEmpty();
							}
						}).show();
				break;
			case MSG_FETCH_GROUPS_SUCCESS:
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				else
					LOG.severe("progress dialog is NULL");
				initAccountGroups();
				break;
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Returning before the observer is registered means an activity without credentials starts
		// no fetch and reacts to no sync.
		if (!LoginManager.hasValidCredentials()) {
			Toast.makeText(this, "you have not yet provided your login credentials", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// Registered before fetching, so the FINISHED state that follows the later broadcast is
		// observed.
		SynchronizationService.addObserver(mSynchronizationObserver);
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		groups = null;
		// Dropping queued messages and nulling the handler keeps stale fetch results from reaching
		// a destroyed activity.
		if (mHandler != null)
			mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		SynchronizationService.removeObserver(mSynchronizationObserver);
	}

	private void init() {
		if (groups == null) {
			initEmpty();
		} else
			initAccountGroups();
	}

	private void initEmpty() {
		// The dialog is indeterminate and not cancelable, so the user waits until the handler
		// dismisses it.
		mProgressDialog = ProgressDialog.show(CreateAccountGroupActivity.this, "", "fetching accountgroups...", true, false);
		Runnable fetchAccountGroupsTask = new Runnable() {
			@Override
			public void run() {
				// Each fetch uses a fresh communicator; the token set by login is what authorizes
				// the group listing.
				ServerCommunicator communicator = new ServerCommunicator();
				LoginManager loginManager = new LoginManager(communicator);
				ServerMessage loginMessage = loginManager.login();
				boolean success = ServerCommunicator.succeeded(loginMessage);
				// mHandler is cleared once the activity is gone or the sync finished; nothing is posted then
				Handler handler;
				if (success) {
					// A null list from the manager is reported as MSG_FETCH_GROUPS_FAILED below.
					groups = new AccountGroupManager().listAccountGroups(communicator.token);
					loginManager.logout();
					// mHandler is read once into a local, so clearing it on the UI thread between
					// the check and the send cannot cause a null dereference.
					handler = mHandler;
					if (handler == null)
						return;
					if (groups == null)
						handler.sendEmptyMessage(MSG_FETCH_GROUPS_FAILED);
					else
						handler.sendEmptyMessage(MSG_FETCH_GROUPS_SUCCESS);
				} else if ((handler = mHandler) != null) {
					// A failed login carries the server's message content as obj, which the
					// failure dialog appends.
					android.os.Message msg = handler.obtainMessage(MSG_FETCH_GROUPS_FAILED, loginMessage.content);
					handler.sendMessage(msg);
				}

			}
		};
		Thread fetchAccountGroupsThread = new Thread(fetchAccountGroupsTask, "fetchAccountGroupThread");
		fetchAccountGroupsThread.start();
	}

	/**
	 * Picks the first active group in list order; later active groups are ignored because the loop
	 * returns.
	 */
	private void initAccountGroups() {
		for (AccountGroup group : groups) {
			if (group.isActive()) {
				remotelyActiveGroup = group;
				// This dialog stays up through the sync; the observer dismisses it on FINISHED and
				// then finishes the activity.
				mProgressDialog = ProgressDialog.show(CreateAccountGroupActivity.this, "", "Fetching " + group.getName(), true,
						false);
				handleCreateAccountGroup();
				return;
			}
		}
		// With no active group, OK clears the cached list and fetches again, while cancelling
		// shows a toast and closes the activity.
		new AlertDialog.Builder(this)
				.setTitle(R.string.error)
				.setMessage(
						"Your account is not yet configured, please log into your account in the Browser and finish the configuration. When you finished this, you can press OK")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						groups = null;
						init();
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Toast.makeText(CreateAccountGroupActivity.this, "connecting to webaccount canceled", Toast.LENGTH_LONG)
								.show();
						finish();
					}
				}).show();

	}

	/**
	 * The group name is read from an optional text field; when that view is not found the name
	 * stays empty.
	 */
	private void handleCreateAccountGroup() {
		EditText enterNameEditText = (EditText) findViewById(R.id.createaccountgroupEditTextAccountGroupName);
		String accountGroupName = "";
		if (enterNameEditText != null)
			accountGroupName += enterNameEditText.getText().toString();
		// if we have no active group or an empty to be generated
		// name, we dont do anything
		if (remotelyActiveGroup == null) {
			NotificationManager.getInstance().notifyUserInput();
			return;
		}
		// A template with an empty name only prompts for input, a template with a name is logged
		// as unsupported, and only a non-template group reaches the download broadcast.
		if (remotelyActiveGroup.isTemplate() && accountGroupName.length() == 0) {
			mProgressDialog.dismiss();
			NotificationManager.getInstance().notifyUserInput();
			return;
		}
		if (remotelyActiveGroup.isTemplate()) {
			mProgressDialog.dismiss();
			LOG.severe("not supported at the moment!");
			return;
		} else {
			// download
			if (!LoginManager.hasValidCredentials()) {
				mProgressDialog.dismiss();
				LOG.severe("activity should not be shown, without valid credentials");
				return;
			}
			// After this broadcast the progress dialog remains shown, so the observer's FINISHED
			// branch ends the activity.
			BudgetBuddy.getInstance()
					.sendBroadcast(new Intent("de.lorrazo.budgetbuddy.android.synchronization.v2.ACTION.TRIGGERUPDATE"));
		}
	}

}
