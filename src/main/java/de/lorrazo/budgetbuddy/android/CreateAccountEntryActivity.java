/*
 * Collects one booking between a source and a destination account, with a title, an amount, a
 * value date and time and an optional receipt image, then hands it to an AccountEntryController
 * and closes. onCreate reads optional intent extras into fields, and init builds the layout from
 * those fields and wires every listener. init runs again after a sync result and after an account
 * swap, so the fields, not the widgets, carry state across rebuilds. Chosen accounts and the
 * receipt path also live in the button tags, which the OK handler reads. In single entry mode the
 * source is always an account whose type is named "adjustment account".
 */
package de.lorrazo.budgetbuddy.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import de.lorrazo.budgetbuddy.android.helpers.Config;
import de.lorrazo.budgetbuddy.android.logic.AccountEntryController;
import de.lorrazo.budgetbuddy.android.logic.ActionManager;
import de.lorrazo.budgetbuddy.android.logic.NotificationManager;
import de.lorrazo.budgetbuddy.android.model.AccountEntry;
import de.lorrazo.budgetbuddy.android.model.AccountGridAdapter;
import de.lorrazo.budgetbuddy.android.model.AccountGroupItem;
import de.lorrazo.budgetbuddy.android.model.AccountItem;
import de.lorrazo.budgetbuddy.android.model.AccountTypeItem;
import de.lorrazo.budgetbuddy.android.model.DataReader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 *         Screen class for creating a new account entry.
 */
public class CreateAccountEntryActivity extends Activity {

	/**
	 * Threshold in milliseconds between two back key presses for closing the activity.
	 */
	private static final long CANCELTHRESHOLD_MILLIS = 3000;

	/**
	 * ID for the date picker dialog.
	 */
	private static final int DATE_DIALOG_ID = 6000;

	public static final int MENU_HELP = 80002;

	public static final int MENU_QUICKSTART = 80003;
	/**
	 * ID for the time picker dialog.
	 */
	private static final int TIME_DIALOG_ID = 6001;
	/**
	 * Request codes that tell onActivityResult which sub-activity answered.
	 */
	private static final int SUBACTIVITY_CHOOSEACCOUNT_SRC = 1000;
	private static final int SUBACTIVITY_CHOOSEACCOUNT_DEST = 1001;
	private static final int SUBACTIVITY_TAKERECEIPTIMAGE = 1002;
	private static final int SUBACTIVITY_SYNC = 1003;
	/**
	 * Kept alongside the button tags; init copies a non-null value into the tag of the freshly
	 * inflated button.
	 */
	private AccountItem selectedSourceAccount;
	private AccountItem selectedDestinationAccount;
	/**
	 * Month is zero-based, as in Calendar.MONTH and the date picker. A year of 0 means unset, and
	 * init replaces any year below 2009 with the current date and time.
	 */
	private int valueDateYear = 0;
	private int valueDateMonth = 0;
	private int valueDateDay = 0;
	private int valueDateMinute = 0;
	private int valueDateHour = 0;
	/**
	 * Text pushed into the title and amount fields by init; null leaves the layout's own text.
	 */
	private String entryTitle = null;
	private String amount = null;
	// Time of the last back key press
	private long lastKeyBackEvent = 0;

	/**
	 * Calculate supersampling factor.
	 * 
	 * @param options
	 *            options from bitmap reading
	 * @param reqWidth
	 *            request width of bitmap
	 * @param reqHeight
	 *            request height of bitmap
	 * @return ration between current size and target size
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		// Example: a 4000 x 3000 image with an 80 x 80 request gives heightRatio round(37.5) = 38
		// and widthRatio round(50) = 50, so 38 is used. A 40 x 120 image gives ratios 2 and 1, so
		// 1 is used and the image is not scaled.
		int inSampleSize;
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		if (height > reqHeight || width > reqWidth) {
			// Calculate ratios
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			// Choose smallest ratio so final image isn't too small.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		} else {
			// Default fail save value (no scaling)
			inSampleSize = 1;
		}
		return inSampleSize;
	}

	/**
	 * Recycled and cleared in onDestroy and before a new image is decoded.
	 */
	private Bitmap receiptBitmap = null;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiptBitmap != null) {
			receiptBitmap.recycle();
			receiptBitmap = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A sync result rebuilds the whole screen through init before any other handling, even
		// when no intent came back.
		if (requestCode == SUBACTIVITY_SYNC) {
			init();
		}
		// Every branch below reads the returned intent, so without one the result is ignored.
		if (data == null) {
			return;
		}
		final Intent result = data;
		if (requestCode == SUBACTIVITY_CHOOSEACCOUNT_SRC) {
			// The chooser answers with an AccountItem under "selectedAccount". Setting the tag
			// makes the next click on this button open the action menu instead of the chooser.
			final Object returnAccount = result.getSerializableExtra("selectedAccount");
			if (returnAccount != null) {
				this.selectedSourceAccount = (AccountItem) returnAccount;
				final Button chooseSourceAccountButton = (Button) findViewById(R.id.newAccountEntryButtonChooseSourceAccount);
				chooseSourceAccountButton.setTag(this.selectedSourceAccount);
				chooseSourceAccountButton
						.setText(this.selectedSourceAccount.getLocalizedName());
			}
		} else if (requestCode == SUBACTIVITY_CHOOSEACCOUNT_DEST) {
			final Object returnAccount = result.getSerializableExtra("selectedAccount");
			if (returnAccount != null) {
				this.selectedDestinationAccount = (AccountItem) returnAccount;
				final Button chooseDestinationAccountButton = (Button) findViewById(R.id.newAccountEntryButtonChooseDestinationAccount);
				chooseDestinationAccountButton.setTag(this.selectedDestinationAccount);
				chooseDestinationAccountButton
						.setText(this.selectedDestinationAccount.getLocalizedName());
			}
		} else if (requestCode == SUBACTIVITY_TAKERECEIPTIMAGE
				&& resultCode == RESULT_OK) {

			if (this.receiptBitmap != null) {
				this.receiptBitmap.recycle();
				this.receiptBitmap = null;
			}

			final Uri imageReference = result.getData();
			if (imageReference != null) {

				// The content URI is resolved to a file path through the MediaStore DATA column. A
				// null cursor or an empty result leaves the button unchanged.
				final String[] filePathColumn = { MediaStore.Images.Media.DATA };
				final Cursor cursor = getContentResolver().query(imageReference,
						filePathColumn, null, null, null);
				if (cursor == null)
					return;
				final String imageFilePath = cursor.moveToFirst() ? cursor.getString(0) : null;
				cursor.close();
				if (imageFilePath == null)
					return;

				// Use supersampling
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass decodes only the bounds, filling outWidth and outHeight without
				// allocating pixels. The second pass then decodes a thumbnail downsampled towards
				// 80 x 80.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imageFilePath, options);

				options.inSampleSize = calculateInSampleSize(options, 80, 80);
				options.inJustDecodeBounds = false;

				// Scale bitmap
				final Bitmap receiptImage = BitmapFactory.decodeFile(imageFilePath, options);
				if (receiptImage != null) {
					final ImageButton imageButton = (ImageButton) findViewById(R.id.newAccountEntryImageButton);
					imageButton.setImageBitmap(receiptImage);
					// The tag holds the file path, which onSaveInstanceState saves and
					// copyReceiptFile copies.
					imageButton.setTag(imageFilePath);
				}
			}
		} else if (requestCode == SUBACTIVITY_TAKERECEIPTIMAGE
				&& resultCode == RESULT_CANCELED) {
			// Cancelling restores the camera icon and clears the tag, so no receipt is copied on
			// OK.
			final ImageButton imageButton = (ImageButton) findViewById(R.id.newAccountEntryImageButton);
			imageButton.setImageResource(android.R.drawable.ic_menu_camera);
			imageButton.setTag(null);
		}
	}

	/**
	 * Scans every account under the root of the last opened group and loads each one's type
	 * through reader.get. It returns the first account whose type name matches "adjustment
	 * account", ignoring case. If none matches, it throws a RuntimeException, so callers in single
	 * entry mode fail rather than book without a source.
	 */
	private AccountItem getAdjustmentAccount() {
		AccountItem src = null;
		final DataReader reader = DataReader.getInstance();
		final AccountGroupItem group = reader.GetLastOpened();
		final List<?> allAccounts = DataReader.getInstance().getAccounts(group,
				group.RootAccount);

		// iterate over all accounts in the current book
		// until adjustment account was found
		for (final Object iterate : allAccounts) {
			final AccountItem accountIterate = (AccountItem) iterate;
			final AccountTypeItem type = (AccountTypeItem) reader.get(new AccountTypeItem(),
					accountIterate.type);
			if (type.name.equalsIgnoreCase("adjustment account")) {
				src = accountIterate;
				break;
			}
		}

		if (src == null) {
			throw new RuntimeException("no opening balance account available");
		}
		return src;
	}

	/**
	 * Call when activity is created.
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// In single entry mode the account passed as source becomes the destination, and the
		// source is forced to the adjustment account. A "selectedDestinationAccount" extra is
		// checked afterwards and overrides that destination.
		if (getIntent().hasExtra("selectedSourceAccount")) {
			if (Config.getInstance().isSingleEntryMode()) {
				selectedDestinationAccount = (AccountItem) getIntent()
						.getSerializableExtra("selectedSourceAccount");
				selectedSourceAccount = getAdjustmentAccount();
			} else {
				selectedSourceAccount = (AccountItem) getIntent()
						.getSerializableExtra("selectedSourceAccount");
			}
		}
		if (getIntent().hasExtra("selectedDestinationAccount")) {
			selectedDestinationAccount = (AccountItem) getIntent()
					.getSerializableExtra("selectedDestinationAccount");
		}
		if (getIntent().hasExtra("entryTitle")) {
			entryTitle = getIntent().getStringExtra("entryTitle");
		}
		if (getIntent().hasExtra("amount")) {
			// The double extra becomes text, e.g. 12.5 gives "12.5". The 0.0 default is never
			// used, because hasExtra was checked first.
			amount = "" + getIntent().getDoubleExtra("amount", 0.0);
		}
		// Runs after the extras are read, because init fills the widgets from these fields.
		init();
	}

	/**
	 * Restore the activity state with given bundle.
	 * 
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(
			@SuppressWarnings("hiding") Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, so init has already built the layout. The widgets below are updated
		// directly instead of calling init again. The restored title and amount stay in the fields
		// until the next init.
		this.entryTitle = savedInstanceState.getString("entryTitle");
		this.selectedSourceAccount = (AccountItem) savedInstanceState
				.getSerializable("selectedSourceAccount");
		this.selectedDestinationAccount = (AccountItem) savedInstanceState
				.getSerializable("selectedDestinationAccount");

		this.valueDateYear = savedInstanceState.getInt("valueDateYear");
		this.valueDateMonth = savedInstanceState.getInt("valueDateMonth");
		this.valueDateDay = savedInstanceState.getInt("valueDateDay");
		this.valueDateHour = savedInstanceState.getInt("valueDateHour");
		this.valueDateMinute = savedInstanceState.getInt("valueDateMinute");

		this.amount = savedInstanceState.getString("amount");

		// Date + Time
		final Button chooseValueDateButton = (Button) findViewById(R.id.newAccountEntryValueDateButton);
		// The same calendar feeds both labels. The date label shows only its date part, and the
		// time label only hours and minutes.
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, this.valueDateYear);
		calendar.set(Calendar.MONTH, this.valueDateMonth);
		calendar.set(Calendar.DAY_OF_MONTH, this.valueDateDay);
		calendar.set(Calendar.HOUR_OF_DAY, this.valueDateHour);
		calendar.set(Calendar.MINUTE, this.valueDateMinute);
		DateFormat dateFormat = DateFormat.getDateInstance();
		dateFormat.setCalendar(calendar);
		chooseValueDateButton.setText(dateFormat.format(calendar.getTime()));

		// Time
		final Button chooseValueTimeButton = (Button) findViewById(R.id.newAccountEntryValueTimeButton);
		dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		dateFormat.setCalendar(calendar);
		chooseValueTimeButton.setText(dateFormat.format(calendar.getTime()));

		// Image
		final String receiptImage = savedInstanceState.getString("receiptImage");
		// The saved path is decoded scaled down, as after picking an image.
		if (receiptImage != null) {
			// Decoding here uses the same two-pass downsampling towards 80 x 80.
			final ImageButton imageButton = (ImageButton) findViewById(R.id.newAccountEntryImageButton);
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(receiptImage, options);
			options.inSampleSize = calculateInSampleSize(options, 80, 80);
			options.inJustDecodeBounds = false;
			imageButton.setImageBitmap(BitmapFactory.decodeFile(receiptImage, options));
			imageButton.setTag(receiptImage);
		}

		// Account buttons
		final Button chooseSourceAccountButton = (Button) findViewById(R.id.newAccountEntryButtonChooseSourceAccount);
		// Only a non-null account is written back; otherwise the button keeps its layout text and
		// a null tag.
		if (this.selectedSourceAccount != null) {
			chooseSourceAccountButton.setTag(this.selectedSourceAccount);
			chooseSourceAccountButton
					.setText(this.selectedSourceAccount.getLocalizedName());
		}
		final Button chooseDestinationAccountButton = (Button) findViewById(R.id.newAccountEntryButtonChooseDestinationAccount);
		if (this.selectedDestinationAccount != null) {
			chooseDestinationAccountButton.setTag(this.selectedDestinationAccount);
			chooseDestinationAccountButton
					.setText(this.selectedDestinationAccount.getLocalizedName());
		}

	}

	/**
	 * Save the activity state to the bundle.
	 * 
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(@SuppressWarnings("hiding") Bundle outState) {
		super.onSaveInstanceState(outState);
		// The title and amount are read from the text fields, not the fields, so unsaved typing is
		// kept.
		outState.putString("entryTitle",
				String.valueOf(((TextView) findViewById(R.id.newAccountEntryEntryText)).getText()));
		outState.putSerializable("selectedSourceAccount", this.selectedSourceAccount);
		outState.putSerializable("selectedDestinationAccount",
				this.selectedDestinationAccount);

		outState.putInt("valueDateYear", this.valueDateYear);
		outState.putInt("valueDateMonth", this.valueDateMonth);
		outState.putInt("valueDateDay", this.valueDateDay);
		outState.putInt("valueDateHour", this.valueDateHour);
		outState.putInt("valueDateMinute", this.valueDateMinute);

		outState.putString("amount",
				String.valueOf(((TextView) findViewById(R.id.newAccountEntryAmount)).getText()));

		// The tag is the file path set after picking an image, or null.
		final String receipt = (String) ((ImageButton) findViewById(R.id.newAccountEntryImageButton))
				.getTag();
		// Only stored when an image was chosen; restoring treats a missing key as no image.
		if (receipt != null) {
			outState.putString("receiptImage", receipt);
		}
	}

	/**
	 * Initialize the screen.
	 */
	private void init() {

		// personal edition?
		final boolean singleEntryMode = Config.getInstance().isSingleEntryMode();

		// A fresh screen has year 0, so it gets the current date and time. Values restored or
		// picked, at 2009 or later, are kept through a rebuild.
		if (this.valueDateYear < 2009) {
			final Calendar calendar = Calendar.getInstance();
			this.valueDateYear = calendar.get(Calendar.YEAR);
			this.valueDateMonth = calendar.get(Calendar.MONTH);
			this.valueDateDay = calendar.get(Calendar.DAY_OF_MONTH);
			this.valueDateHour = calendar.get(Calendar.HOUR_OF_DAY);
			this.valueDateMinute = calendar.get(Calendar.MINUTE);
		}

		// setContentView replaces the whole view hierarchy, so every text, tag and listener below
		// must be set again on each call.
		if (singleEntryMode) {
			setContentView(R.layout.personal_newaccountentrylayout);
		} else {
			setContentView(R.layout.newaccountentrylayout);
		}

		if (this.entryTitle != null) {
			final TextView entryName = (TextView) findViewById(R.id.newAccountEntryEntryText);
			entryName.setText(this.entryTitle);
		}
		if (this.amount != null) {
			final TextView amountText = (TextView) findViewById(R.id.newAccountEntryAmount);
			amountText.setText(this.amount);
		}

		// Buttons for choosing the source accounts
		final Button chooseSourceAccountButton = (Button) findViewById(R.id.newAccountEntryButtonChooseSourceAccount);

		// Personal edition?
		if (singleEntryMode) {
			// INVISIBLE hides the source picker and its heading but keeps their space. The source
			// is filled with the adjustment account when OK is pressed.
			chooseSourceAccountButton.setVisibility(View.INVISIBLE);
			final TextView sourceAccountNameHeading = (TextView) findViewById(R.id.newAccountEntrySourceAccountNameHeading);
			sourceAccountNameHeading.setVisibility(View.INVISIBLE);
		}

		if (this.selectedSourceAccount != null) {
			chooseSourceAccountButton.setTag(this.selectedSourceAccount);
			chooseSourceAccountButton
					.setText(this.selectedSourceAccount.getLocalizedName());
		}

		// The listener captures this call's button, so each rebuild binds new listeners to the new
		// buttons.
		chooseSourceAccountButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				chooseAccountButtonClicked(chooseSourceAccountButton);
			}
		});

		// Buttons for choosing the destination accounts
		final Button chooseDestinationAccountButton = (Button) findViewById(R.id.newAccountEntryButtonChooseDestinationAccount);
		if (this.selectedDestinationAccount != null) {
			chooseDestinationAccountButton.setTag(this.selectedDestinationAccount);
			chooseDestinationAccountButton
					.setText(this.selectedDestinationAccount.getLocalizedName());
		}
		chooseDestinationAccountButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				chooseDestinationButtonClicked(chooseDestinationAccountButton);
			}
		});

		// Image Button for taking photo or picking the file from filesystem
		final ImageButton imageButton = (ImageButton) findViewById(R.id.newAccountEntryImageButton);
		imageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent pickIntent = new Intent();
				pickIntent.setType("image/*");
				pickIntent.setAction(Intent.ACTION_GET_CONTENT);
				final Intent takePhotoIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				final String pickTitle = "Select or take a new Picture";
				final Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
						new Intent[] { takePhotoIntent });
				startActivityForResult(chooserIntent, SUBACTIVITY_TAKERECEIPTIMAGE);
			}
		});

		// Date + Time
		final Button chooseValueDateButton = (Button) findViewById(R.id.newAccountEntryValueDateButton);
		// The labels are built from the fields, not from the current time, so a picked date
		// survives a rebuild.
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, this.valueDateYear);
		calendar.set(Calendar.MONTH, this.valueDateMonth);
		calendar.set(Calendar.DAY_OF_MONTH, this.valueDateDay);
		calendar.set(Calendar.HOUR_OF_DAY, this.valueDateHour);
		calendar.set(Calendar.MINUTE, this.valueDateMinute);
		DateFormat dateFormat = DateFormat.getDateInstance();
		dateFormat.setCalendar(calendar);
		chooseValueDateButton.setText(dateFormat.format(calendar.getTime()));
		chooseValueDateButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});

		// Time
		final Button chooseValueTimeButton = (Button) findViewById(R.id.newAccountEntryValueTimeButton);
		dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		dateFormat.setCalendar(calendar);
		chooseValueTimeButton.setText(dateFormat.format(calendar.getTime()));
		chooseValueTimeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(TIME_DIALOG_ID);
			}
		});

		// The OK handler gets the three buttons whose tags hold the chosen accounts and the
		// receipt path.
		final Button okButton = (Button) findViewById(R.id.newAccountEntryButtonOK);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createEntryButtonClicked(chooseSourceAccountButton,
						chooseDestinationAccountButton, imageButton);
			}
		});
	}

	/**
	 * Create the specific dialog for given dialog id.
	 * 
	 * @param id
	 *            id of dialog
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// With showDialog, the activity calls this only on the first request for an id and reuses
		// the dialog afterwards. The pickers therefore open at the values current when each dialog
		// was first built.
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, new OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					// monthOfYear is zero-based like Calendar.MONTH, so it is stored as is.
					CreateAccountEntryActivity.this.valueDateYear = year;
					CreateAccountEntryActivity.this.valueDateMonth = monthOfYear;
					CreateAccountEntryActivity.this.valueDateDay = dayOfMonth;

					// Date + Time
					final Button chooseValueDateButton = (Button) findViewById(R.id.newAccountEntryValueDateButton);
					// Only the date fields are set, because the label uses a date-only format.
					final Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.YEAR, CreateAccountEntryActivity.this.valueDateYear);
					calendar.set(Calendar.MONTH, CreateAccountEntryActivity.this.valueDateMonth);
					calendar.set(Calendar.DAY_OF_MONTH, CreateAccountEntryActivity.this.valueDateDay);
					final DateFormat dateFormat = DateFormat.getDateInstance();
					dateFormat.setCalendar(calendar);
					chooseValueDateButton.setText(dateFormat.format(calendar.getTime()));
				}
			}, this.valueDateYear, this.valueDateMonth, this.valueDateDay);
			break;
		case TIME_DIALOG_ID:
			dialog = new TimePickerDialog(this, new OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					// Hours are 0 to 23 whatever the display format, matching
					// Calendar.HOUR_OF_DAY.
					CreateAccountEntryActivity.this.valueDateHour = hourOfDay;
					CreateAccountEntryActivity.this.valueDateMinute = minute;

					// Time
					final Button chooseValueTimeButton = (Button) findViewById(R.id.newAccountEntryValueTimeButton);
					final Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.YEAR, CreateAccountEntryActivity.this.valueDateYear);
					calendar.set(Calendar.MONTH, CreateAccountEntryActivity.this.valueDateMonth);
					calendar.set(Calendar.DAY_OF_MONTH, CreateAccountEntryActivity.this.valueDateDay);
					calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					calendar.set(Calendar.MINUTE, minute);
					final DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
					dateFormat.setCalendar(calendar);
					chooseValueTimeButton.setText(dateFormat.format(calendar.getTime()));

				}
			}, this.valueDateHour, this.valueDateMinute,
					android.text.format.DateFormat.is24HourFormat(this));
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * init() calls setContentView again, which discards anything typed on screen. The title and
	 * the amount are copied from their text fields first so they survive the swap.
	 */
	private void switchAccounts() {
		// Example: source A and destination B become source B and destination A. init inflates new
		// buttons with empty tags, so a side that was null before the swap shows the layout
		// default.
		final AccountItem oldSrcAccount = selectedSourceAccount;
		final AccountItem oldDestAccount = selectedDestinationAccount;
		selectedSourceAccount = oldDestAccount;
		selectedDestinationAccount = oldSrcAccount;
		final TextView entryName = (TextView) findViewById(R.id.newAccountEntryEntryText);
		entryTitle = String.valueOf(entryName.getText());
		amount = String.valueOf(((TextView) findViewById(R.id.newAccountEntryAmount)).getText());
		init();
	}

	/**
	 * With no account chosen yet, a click opens the chooser directly. Once one is chosen, it shows
	 * ActionManager's actions for the source button id, sorted by localized name. A tapped label
	 * is mapped back to its action id.
	 */
	private void chooseAccountButtonClicked(Button chooseSourceAccountButton) {
		if (chooseSourceAccountButton.getTag() == null) {
			final Intent chooseAccountIntent = new Intent(this,
					ChooseAccountActivity.class);
			chooseAccountIntent.putExtra("parentAccount", this.selectedSourceAccount);
			startActivityForResult(chooseAccountIntent, SUBACTIVITY_CHOOSEACCOUNT_SRC);
		} else {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.actions);
			final ActionManager actions = ActionManager.getInstance();
			final HashMap<Integer, String> availableActions = actions.getActions(
					R.id.newAccountEntryButtonChooseSourceAccount, null);
			final String[] actionArray = actions.sortLocalizedActions(
					availableActions).toArray(new String[1]);
			builder.setItems(actionArray, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					final int actionId = actions.getIdByLocalizedName(availableActions,
							actionArray[which]);
					switch (actionId) {
					// Choosing a new account reopens the chooser with the current source as
					// "parentAccount". Switching swaps source and destination.
					case ActionManager.Actions.CHOOSE_NEW_ACCOUNT:
						// The current source is passed as "parentAccount". The answer arrives
						// under the source request code.
						final Intent chooseAccountIntent = new Intent(
								CreateAccountEntryActivity.this,
								ChooseAccountActivity.class);
						chooseAccountIntent.putExtra("parentAccount",
								CreateAccountEntryActivity.this.selectedSourceAccount);
						startActivityForResult(chooseAccountIntent,
								SUBACTIVITY_CHOOSEACCOUNT_SRC);
						break;
					case ActionManager.Actions.SWITCH_ACCOUNTS:
						switchAccounts();
						break;
					default:
						break;
					}

				}

			});
			builder.show();
		}
	}

	/**
	 * Mirrors the source handler for the destination, but requests the action set keyed by the
	 * source button id.
	 */
	private void chooseDestinationButtonClicked(Button chooseDestinationAccountButton) {
		if (chooseDestinationAccountButton.getTag() == null) {
			final Intent chooseAccountIntent = new Intent(this,
					ChooseAccountActivity.class);
			chooseAccountIntent.putExtra("parentAccount",
					this.selectedDestinationAccount);
			startActivityForResult(chooseAccountIntent, SUBACTIVITY_CHOOSEACCOUNT_DEST);
		} else {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.actions);
			final ActionManager actions = ActionManager.getInstance();

			final HashMap<Integer, String> availableActions = actions.getActions(
					R.id.newAccountEntryButtonChooseSourceAccount, null);
			final String[] actionArray = actions.sortLocalizedActions(
					availableActions).toArray(new String[1]);
			builder.setItems(actionArray, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					final int actionId = actions.getIdByLocalizedName(availableActions,
							actionArray[which]);
					switch (actionId) {
					// Choosing a new account reopens the chooser for the destination, with the
					// current destination as "parentAccount".
					case ActionManager.Actions.CHOOSE_NEW_ACCOUNT:
						// The answer arrives under the destination request code, so
						// onActivityResult updates the destination.
						final Intent chooseAccountIntent = new Intent(
								CreateAccountEntryActivity.this,
								ChooseAccountActivity.class);
						chooseAccountIntent.putExtra("parentAccount",
								CreateAccountEntryActivity.this.selectedDestinationAccount);
						startActivityForResult(chooseAccountIntent,
								SUBACTIVITY_CHOOSEACCOUNT_DEST);
						break;
					case ActionManager.Actions.SWITCH_ACCOUNTS:
						switchAccounts();
						break;
					default:
						break;
					}
				}
			});
			builder.show();
		}
	}

	/**
	 * Copies the file whose path is in the image button's tag into app-private storage with
	 * MODE_PRIVATE. The file name comes from Config.getReceiptFile(entry). Failures are only
	 * printed; the already created entry stays as it is.
	 */
	private void copyReceiptFile(ImageButton imageButton, AccountEntry entry) {
		try {
			// The copy goes to app-private storage under the name derived from the entry, so the
			// saved receipt does not depend on the original file staying in place.
			// The picked image is opened first, so a missing one leaves no empty receipt behind.
			final String receiptImage = (String) imageButton.getTag();
			final FileInputStream inputStream = new FileInputStream(receiptImage);
			final FileOutputStream outputStream = openFileOutput(Config.getInstance()
					.getReceiptFile(entry), MODE_PRIVATE);
			final FileChannel inChannel = inputStream.getChannel();
			final FileChannel outChannel = outputStream.getChannel();
			try {
				// Transfers the whole source file, from position 0 for its full size, into the
				// output channel.
				inChannel.transferTo(0, inChannel.size(), outChannel);
			} catch (IOException e) {

			} finally {
				if (inChannel != null) {
					inChannel.close();
				}
				if (outChannel != null) {
					outChannel.close();
				}
			}
			outputStream.close();
			inputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks run in this order: source (outside single entry mode), then destination, then amount
	 * parsing. Each failure notifies the user and returns with the screen still open. In single
	 * entry mode a missing source is filled with the adjustment account.
	 */
	private void createEntryButtonClicked(Button chooseSourceAccountButton,
			Button chooseDestinationAccountButton, ImageButton imageButton) {
		final TextView entryName = (TextView) findViewById(R.id.newAccountEntryEntryText);
		final String name = String.valueOf(entryName.getText());

		if (!Config.getInstance().isSingleEntryMode()) {
			if (chooseSourceAccountButton.getTag() == null) {
				NotificationManager.getInstance().notifyUserInput();
				return;
			}
		} else {
			if (chooseSourceAccountButton.getTag() == null) {
				chooseSourceAccountButton.setTag(getAdjustmentAccount());
			}
		}
		if (chooseDestinationAccountButton.getTag() == null) {
			NotificationManager.getInstance().notifyUserInput();
			return;
		} else {
			final AccountEntry entry = new AccountEntry();
			entry.title = name;

			final Time time = new Time();
			// Taken from now only for its seconds. The chosen minute, hour, day, zero-based month
			// and year then replace the rest, e.g. 14:05 with month 2 means March.
			time.setToNow();
			time.set(time.second, valueDateMinute, valueDateHour, valueDateDay,
					valueDateMonth, valueDateYear);
			time.switchTimezone(Time.getCurrentTimezone());
			// With false, format3339 gives a full date-time string rather than a date only.
			entry.valueDate = time.format3339(false);

			final AccountEntryController ac = new AccountEntryController();

			final TextView view = (TextView) findViewById(R.id.newAccountEntryAmount);
			double amount;
			try {
				// "12.50" parses to 12.5. Empty text or a comma decimal such as "12,50" throws,
				// and the user is notified.
				amount = Double.parseDouble(view.getText().toString());
			} catch (Exception e) {
				NotificationManager.getInstance().notifyUserInput();
				return;
			}
			entry.amount = amount;

			// Each map holds one account id with the full amount, so the entry moves the same
			// value from one source to one destination.
			final Hashtable<Integer, Double> srcAccounts = new Hashtable<Integer, Double>();
			srcAccounts.put(new Integer(
					((AccountItem) chooseSourceAccountButton.getTag()).getId()),
					new Double(amount));
			final Hashtable<Integer, Double> destAccounts = new Hashtable<Integer, Double>();
			destAccounts.put(new Integer(
					((AccountItem) chooseDestinationAccountButton.getTag()).getId()),
					new Double(amount));
			final boolean hasImage;
			if (imageButton.getTag() != null) {
				hasImage = true;
			} else {
				hasImage = false;
			}
			// The entry is created first, and the receipt is copied only afterwards. hasImage
			// reports whether the image button holds a path.
			ac.createAccountEntry(entry, srcAccounts, destAccounts, hasImage);
			if (imageButton.getTag() != null) {
				copyReceiptFile(imageButton, entry);
			}
			try {
				// Any exception from the grid refresh is swallowed, so finish still runs.
				AccountGridAdapter.getCurrent().dataChanged();
			} catch (Exception e) {

			}
			finish();
		}
	}

	/**
	 * Closes the activity only when back is pressed twice within the threshold.
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press stores its time, shows a toast and consumes the key by returning
		// true. A second press within 3000 ms goes to the superclass. Example: presses at 1000 and
		// 3500 ms close the screen, since 2500 < 3000. A press at 5000 after one at 1000 only
		// resets the time and toasts again. Other keys go straight to the superclass.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			final long current = System.currentTimeMillis();
			if (lastKeyBackEvent > 0
					&& ((current - lastKeyBackEvent) < CANCELTHRESHOLD_MILLIS)) {
				result = super.onKeyDown(keyCode, event);
			} else {
				lastKeyBackEvent = current;
				Toast.makeText(this, "Tap back again to close", Toast.LENGTH_LONG)
						.show();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
