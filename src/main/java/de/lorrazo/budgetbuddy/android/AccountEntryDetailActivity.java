/*
 * Read-only view of one account entry, passed in as the serialized "accountEntry" extra. It shows
 * the title, the value date and the formatted amount. It also shows the source and contra accounts
 * from the entry's AccountMovements row and, when a matching file exists in app-private storage, a
 * receipt image. In single-entry mode a reduced layout is used that shows only the contra account.
 */
package de.lorrazo.budgetbuddy.android;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import de.lorrazo.budgetbuddy.android.helpers.Config;
import de.lorrazo.budgetbuddy.android.model.AccountEntry;
import de.lorrazo.budgetbuddy.android.model.AccountItem;
import de.lorrazo.budgetbuddy.android.model.DataReader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;

public class AccountEntryDetailActivity extends Activity {

	private AccountEntry accountEntry;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		accountEntry = (AccountEntry) getIntent().getExtras().getSerializable("accountEntry");
		init();
	}

	private void init() {
		// The mode decides both the layout and, further down, whether the source account view is
		// filled; the personal layout is not asked for that view.
		boolean singleEntry = Config.getInstance().isSingleEntryMode();
		if (singleEntry) {
			setContentView(R.layout.personal_accountentrylayout);
		} else {
			setContentView(R.layout.accountentrylayout);
		}

		TextView valueDate = (TextView) findViewById(R.id.accountEntryTextViewValueDate);
		TextView amount = (TextView) findViewById(R.id.accountEntryTextViewAmount);

		TextView destAccount = (TextView) findViewById(R.id.accountEntryTextViewDestinationAccount);

		setTitle(accountEntry.title);
		Time time = new Time();
		// The value date is stored as an RFC 3339 string; toMillis(false) takes daylight saving
		// into account when converting to epoch milliseconds.
		time.parse3339(accountEntry.valueDate);
		long timeInMillis = time.toMillis(false);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeInMillis);
		DateFormat dateFormat = DateFormat.getDateInstance();
		dateFormat.setCalendar(calendar);
		// Formats only the date part in the default locale's medium style.
		valueDate.setText(dateFormat.format(calendar.getTime()));

		DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		timeFormat.setCalendar(calendar);
		// Passing null as the account means no account-specific information is given to
		// formatMoney.
		amount.setText(Config.getInstance().formatMoney(accountEntry.amount, null));

		DataReader reader = DataReader.getInstance();

		Cursor queryCursor = reader.rawQuery(
				"select accountId,contraAccountId from AccountMovements where accountEntryId= "
						+ accountEntry.id, null);
		// Both ids stay -1 when the entry has no movement row; only the first row is used if there
		// are several.
		int srcAccountId = -1;
		int contraAccountId = -1;
		if (queryCursor.moveToFirst()) {
			srcAccountId = queryCursor.getInt(0);
			contraAccountId = queryCursor.getInt(1);
		}
		// The cursor is closed right after reading so it is not held while the rest of the screen
		// is built.
		queryCursor.close();
		AccountItem srcAccountValue = (AccountItem) reader.get(new AccountItem(), srcAccountId);

		AccountItem destAccountValue = (AccountItem) reader.get(new AccountItem(), contraAccountId);
		if (!singleEntry) {
			TextView srcAccount = (TextView) findViewById(R.id.accountEntryTextViewSourceAccount);
			srcAccount.setText(srcAccountValue.getLocalizedName());
		}
		destAccount.setText(destAccountValue.getLocalizedName());
		// Config derives the receipt file name from the entry; it is matched case-insensitively
		// against the app's private file list.
		final String receiptFile = Config.getInstance().getReceiptFile(accountEntry);
		boolean hasReceipt = false;
		for (String file : this.fileList()) {
			if (file.equalsIgnoreCase(receiptFile)) {
				hasReceipt = true;
				break;
			}
		}
		if (hasReceipt) {

			try {
				FileInputStream inputStream = this.openFileInput(receiptFile);
				// The bitmap is fully decoded before the stream is closed; a failure to open or
				// close is only printed, so the button may stay without an image.
				Bitmap receipt = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
				ImageButton imageButton = (ImageButton) findViewById(R.id.accountEntryTextReceiptImageButton);

				imageButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						// The click hands the private file to an external viewer as a JPEG,
						// through the receipt provider, with the right to read it.
						i.setDataAndType(ReceiptProvider.getUri(receiptFile), "image/jpeg");
						i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(i);
					}
				});
				imageButton.setImageBitmap(receipt);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			ImageButton imageButton = (ImageButton) findViewById(R.id.accountEntryTextReceiptImageButton);

			// INVISIBLE keeps the button's and heading's space in the layout instead of collapsing
			// it.
			imageButton.setVisibility(View.INVISIBLE);
			TextView heading = (TextView) findViewById(R.id.accountEntryReceiptHeading);
			heading.setVisibility(View.INVISIBLE);

		}
	}
}
