/*
 * Caches the Settings table as token/value string pairs, loaded once when the shared instance is
 * built, and writes each change through to the table. Reads return "" or false for missing keys.
 * createJSON turns the cache into an array of key/value objects, renaming some tokens and
 * upper-casing every key, and wraps that array with an account group id. Receipt file names and
 * money strings are built from the last opened group and the cached currency code.
 */
package de.lorrazo.budgetbuddy.android.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import de.lorrazo.budgetbuddy.android.model.AccountEntry;
import de.lorrazo.budgetbuddy.android.model.AccountItem;
import de.lorrazo.budgetbuddy.android.model.DataReader;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {

	private static Config instance;
	private Dictionary<String, String> settings = new Hashtable<String, String>();

	/**
	 * Builds the single shared instance lazily; DataReader must already be able to query by the
	 * first call, because the constructor reads the table.
	 */
	public static synchronized Config getInstance() {
		if (instance == null)
			instance = new Config();

		return instance;
	}

	public Config() {
		Cursor c = DataReader.getInstance().rawQuery("select * from Settings",
				null);
		// Column 0 is taken as the key and column 1 as the value; a repeated key keeps the later
		// row.
		while (c.moveToNext())
			settings.put(c.getString(0), c.getString(1));

		c.close();
	}

	public String formatMoney(double d, AccountItem acc) {
		// A missing globalCurrency gives "", and Currency.getInstance throws
		// IllegalArgumentException for that or for any code that is not ISO 4217.
		Currency cur = Currency.getInstance(getSetting("globalCurrency"));
		
		// Symbols and separators come from the default locale, while the currency comes from the
		// setting: 12.5 with "EUR" under a German locale formats as "12,50 €".
		NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
		currencyFormat.setCurrency(cur);
		
		return currencyFormat.format(d);
	
	}

	public String getReceiptFile(int entryId) {
		// Example: last opened group 7 and entry 12 give "7_e12.jpg".
		return DataReader.getInstance().GetLastOpened().id + "_e" + entryId
				+ ".jpg";
	}

	public String getReceiptFile(AccountEntry entry) {
		return getReceiptFile(entry.id);
	}

	public String getSetting(String key) {
		String setting = settings.get(key);
		if (setting == null)
			setting = "";

		return setting;

	}

	public boolean getBooleanSetting(String key) {
		String value = settings.get(key);
		if (value != null) {
			// parseBoolean is true only for "true" in any letter case; any other stored text reads
			// as false.
			return Boolean.parseBoolean(value);
		} else
			return false;
	}

	public void saveSetting(String key, String value) {
		// The choice between update and insert rests on the cache, not on the table. The update
		// matches the token with SQL LIKE, which ignores ASCII case and treats % and _ in the key
		// as wildcards.
		if (settings.get(key) != null) {
			settings.put(key, value);
			ContentValues values = new ContentValues(2);
			values.put("value", value);
			DataReader.getInstance().GetDB()
					.update("Settings", values, "token like ?", new String[] { key });
		} else {
			settings.put(key, value);
			ContentValues values = new ContentValues(2);
			values.put("token", key);
			values.put("value", value);
			DataReader.getInstance().GetDB()
					.insert("Settings", "id", values);

		}
	}

	public JSONObject createJSON(String accountGroupId) {
		JSONObject obj = new JSONObject();
		JSONArray array = new JSONArray();

		Enumeration<String> keys = settings.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			try {
				// Example: "globalCurrency" becomes "CURRENCY", "showDisabled" becomes
				// "SHOWDEACTIVE", and any other key is just upper-cased; the array order follows
				// the Hashtable enumeration, which has no defined order.
				obj.put("key", getJSONKey(key).toUpperCase());

				obj.put("value", settings.get(key));
				array.put(obj);
				obj = new JSONObject();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		try {
			if (this.isSingleEntryMode()) {

				obj = new JSONObject();
				obj.put("key", "LOGIN_SINGLEENTRY");
				obj.put("value", "true");
				array.put(obj);
			}

			obj = new JSONObject();
			obj.put("AccountGroupId", accountGroupId);
			obj.put("AllSettings", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}

	public JSONObject createJSON() {
		JSONObject obj = new JSONObject();
		JSONArray array = new JSONArray();

		Enumeration<String> keys = settings.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			try {

				obj.put("key", getJSONKey(key).toUpperCase());

				obj.put("value", settings.get(key));
				array.put(obj);
				obj = new JSONObject();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		try {
			obj.put("key", "CURRENTCULTURE");
			obj.put("value", Locale.getDefault().toString());
			array.put(obj);

			if (this.isSingleEntryMode()) {
				obj = new JSONObject();
				obj.put("key", "SINGLEENTRY");
				obj.put("value", "true");
				array.put(obj);
			}

			obj = new JSONObject();
			obj.put("AccountGroupId", DataReader.getInstance().GetLastOpened().id);
			obj.put("AllSettings", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}

	private String getJSONKey(String localeKey) {
		String returnKey = localeKey;
		if (localeKey.equalsIgnoreCase("showDisabled")) {
			returnKey = "SHOWDEACTIVE";
		} else if (localeKey.equalsIgnoreCase("globalCurrency")) {
			returnKey = "CURRENCY";
		}

		return returnKey;
	}

	public String getVersion() {
		return "1006";
	}

	public String getType() {
		return "0";
	}

	public boolean isSingleEntryMode() {
		return false;
	}

	public Uri createHelpURI(Context ctx) {

		return Uri
				.parse("http://www.help-portal.example/mobile/help.aspx?os=android");
	}

}
