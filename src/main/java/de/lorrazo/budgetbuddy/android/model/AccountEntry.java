/*
 * Serializable model of one booking entry: title, amount, creation and value dates, a deletion
 * flag, and source and destination account ids. DBFIELDS and DBMAPPINGS are parallel arrays; the
 * only non-empty mapping, at index 3, pairs valueDate with "date". toString shows the value date
 * in the device's short date format followed by the title, and caches the formatted date on first
 * use.
 */
package de.lorrazo.budgetbuddy.android.model;

import android.text.format.Time;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Calendar;

public class AccountEntry extends BaseResource implements Serializable {

	private static final long serialVersionUID = -2573407830015484751L;

	public int id;

	public String title;

	public int accountGroupId;

	public double amount;

	public String creationTime = "";

	public String valueDate = "";

	public boolean deleted = false;

	private String sourceAccountId;
	
	private String destinationAccountId;

	public final static String[] DBFIELDS = new String[] { "title", "amount",
		"creationTime", "valueDate", "accountGroupId", "deleted",
		"global_id" };

	public final static String[] DBMAPPINGS = new String[] { "", "", "", "date",
		"", "", "" };

	public String getName() {
		return title;
	}
	
	public void setName(String name){
		title = name;
	}
	
	public double getAmount(){
		return amount;
	}
	
	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getSourceAccountId() {
		return sourceAccountId;
	}

	public void setSourceAccountId(String sourceAccountId) {
		this.sourceAccountId = sourceAccountId;
	}

	public String getDestinationAccountId() {
		return destinationAccountId;
	}
	public void setDestinationAccountId(String destinationAccountId) {
		this.destinationAccountId = destinationAccountId;
	}
	
	/**
	 * Filled on the first toString call and never refreshed, so a later change to valueDate is not
	 * reflected.
	 */
	private String valueDateString = null;
	@Override
	public String toString() {
		if (valueDateString == null)
		{
			if (valueDate != null)
			{
				Time time = new Time();
				// Expects an RFC 3339 date or date-time. toMillis(false) converts it in the Time
				// object's timezone, which defaults to the local one.
				time.parse3339(valueDate);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(time.toMillis(false)); 
				java.text.DateFormat df =
						java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
				df.setCalendar(calendar);
				valueDateString = df.format(calendar.getTime());
			}
			else
			{
				// Used only when valueDate is null; the empty-string default still goes through
				// parse3339.
				valueDateString = "unknown date";
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append(valueDateString);
		sb.append(" ");
		sb.append(title);
		return sb.toString();
	}

}
