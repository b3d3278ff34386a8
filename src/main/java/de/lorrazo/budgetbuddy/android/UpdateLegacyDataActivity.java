/*
 * Copies data from the older "bb_db" database into the database DataReader holds, on a background
 * thread so onCreate returns at once. On success the old database is deleted, DataReader is reset
 * and the activity finishes with RESULT_OK. On failure a dialog offers two choices: delete the old
 * data anyway, which also gives RESULT_OK, or cancel with RESULT_CANCELED and keep it. Key presses
 * are swallowed meanwhile, so only one of these outcomes ends the activity.
 */
package de.lorrazo.budgetbuddy.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;

import de.lorrazo.budgetbuddy.android.logic.UpdateLegacyData;
import de.lorrazo.budgetbuddy.android.model.DataReader;

public class UpdateLegacyDataActivity extends Activity {

	public UpdateLegacyDataActivity() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updatedatalayout);
		
		// openOrCreateDatabase creates an empty "bb_db" if none exists, so the migration always
		// gets a handle.
		SQLiteDatabase oldDB =  this.openOrCreateDatabase("bb_db", MODE_PRIVATE,
				null);

		SQLiteDatabase newDB = DataReader.getInstance().GetDB();

		UpdateTask task = new UpdateTask(oldDB, newDB);
		Thread updateThread = new Thread(task, "updateThread");
		updateThread.start();
	}

	private class UpdateTask implements Runnable {

		private SQLiteDatabase oldDB = null;
		private SQLiteDatabase newDB = null;

		public UpdateTask(SQLiteDatabase oldDB, SQLiteDatabase newDB) {
			this.oldDB = oldDB;
			this.newDB = newDB;
		}

		@Override
		public void run() {
			UpdateLegacyData updateLegacyData = new UpdateLegacyData();
			if (updateLegacyData.update(oldDB, newDB)) {
				deleteDataBaseAndFinish();
			} else {

				// run executes on updateThread, so the failure dialog has to be posted to the UI
				// thread to be shown.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showErrorDialog();
					}
				});
				
			}
		}
	}

	private void deleteDataBaseAndFinish() {
		deleteDatabase("bb_db");
		DataReader.getInstance().reset();
		setResult(RESULT_OK);
		finish();
	}

	private void showErrorDialog() {
		new AlertDialog.Builder(UpdateLegacyDataActivity.this)
				.setTitle(R.string.error)
				.setMessage(R.string.updateDataError)
				.setPositiveButton(R.string.deleteOldData,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								deleteDataBaseAndFinish();
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								setResult(RESULT_CANCELED);
								finish();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						setResult(RESULT_CANCELED);
						finish();
					}
				}).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes every key, including Back, so the user cannot leave while the
		// migration runs.
		return true;
	}


}
