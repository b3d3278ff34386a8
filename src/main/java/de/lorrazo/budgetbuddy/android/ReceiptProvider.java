package de.lorrazo.budgetbuddy.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands a stored receipt, a file in the app's private storage, to the viewer that the entry
 * details open: read only, and only to an app that the intent granted the read to.
 */
public class ReceiptProvider extends ContentProvider {

	public static final String AUTHORITY = "de.lorrazo.budgetbuddy.android.receipts";

	public static Uri getUri(String receiptFile) {
		return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(receiptFile));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// only the file's own name counts, so the path stays inside the app's files
		File receipt = new File(getContext().getFilesDir(), new File(uri.getLastPathSegment()).getName());
		return ParcelFileDescriptor.open(receipt, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
