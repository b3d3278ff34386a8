/*
 * Books account entries as double-entry movements. createAccountEntry saves the entry, then for
 * each destination account looks up the accounting rule for the source and destination types. That
 * rule decides whether each side's balance rises or falls, and the method saves one movement per
 * side plus both updated accounts. All of this runs in one transaction, unless the caller already
 * holds one. deleteAccountEntry marks the entry deleted and books a reversing entry with the two
 * accounts swapped, and the DTO and opening-balance paths build account maps for the same booking
 * code.
 */
package de.lorrazo.budgetbuddy.android.logic;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.format.Time;

import de.lorrazo.budgetbuddy.android.BudgetBuddy;
import de.lorrazo.budgetbuddy.android.R;
import de.lorrazo.budgetbuddy.android.helpers.JSONHelper;
import de.lorrazo.budgetbuddy.android.model.AccountEntry;
import de.lorrazo.budgetbuddy.android.model.AccountGroupItem;
import de.lorrazo.budgetbuddy.android.model.AccountItem;
import de.lorrazo.budgetbuddy.android.model.AccountMovementItem;
import de.lorrazo.budgetbuddy.android.model.AccountTypeItem;
import de.lorrazo.budgetbuddy.android.model.AccountingRuleItem;
import de.lorrazo.budgetbuddy.android.model.DataReader;
import de.lorrazo.budgetbuddy.common.model.dto.AccountEntryDTO;

import java.util.Calendar;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class AccountEntryController {

	/**
	 * Passed to DataReader.save for the entry and its movements; the account balance saves always
	 * pass false.
	 */
	public boolean logAction = true;

	public void deleteAccountEntry(AccountEntry entry) {

		boolean oldLogAction = logAction;

		logAction = false;

		entry.deleted = true;

		DataReader dataReader = DataReader.getInstance();

		dataReader.save(entry, false);

		dataReader.delete(entry);

		HashMap<String, Object> reverseEntry = createReversingEntry(entry);

		// The reversing entry goes through a new controller, so it is booked with that
		// controller's default logAction of true.
		AccountEntryController ac = new AccountEntryController();
		AccountEntry reverseAccountEntry = (AccountEntry) reverseEntry
				.get("entry");
		AccountItem srcAccount = (AccountItem) reverseEntry
				.get("sourceAccount");
		AccountItem destinationAccount = (AccountItem) reverseEntry
				.get("destinationAccount");

		Dictionary<Integer, Double> srcAccounts = new Hashtable<Integer, Double>();
		// Both maps carry the original amount; because the accounts are swapped, the rule lookup
		// runs in the opposite direction.
		srcAccounts.put(srcAccount.getId(), entry.amount);

		Dictionary<Integer, Double> destAccounts = new Hashtable<Integer, Double>();
		destAccounts.put(destinationAccount.getId(), entry.amount);

		Time t = new Time();
		t.setToNow();

		reverseAccountEntry.valueDate = t.format3339(false);
		reverseAccountEntry.deleted = true;

		boolean hasImage = false;
		ac.createAccountEntry(reverseAccountEntry, srcAccounts, destAccounts,
				hasImage);

		logAction = oldLogAction;
	}

	public AccountEntry createFromDTO(AccountEntryDTO dto, DataReader reader) {

		AccountEntry entry = new AccountEntry();
		entry.accountGroupId = reader.GetLastOpened().id;
		entry.creationTime = dto.CreationDate;
		Time t = new Time();
		t.parse3339(dto.ValueDate);
		entry.valueDate = t.format3339(false);

		entry.title = dto.Name;
		entry.amount = dto.Amount;

		Dictionary<Integer, Double> srcAccounts = new Hashtable<Integer, Double>();
		// toPrivateId drops everything up to one character past the first "_", so "7_a12" gives
		// 12.
		srcAccounts.put(JSONHelper.toPrivateId(dto.SourceAccountID),
				dto.Amount);

		Dictionary<Integer, Double> destAccounts = new Hashtable<Integer, Double>();
		destAccounts.put(JSONHelper.toPrivateId(dto.DestinationAccountID),
				dto.Amount);

		// nestedTransaction is true, so no transaction is opened here; the caller is expected to
		// hold one on reader.
		AccountEntry entryFromDTO = createAccountEntry(entry, srcAccounts,
				destAccounts, false, true, reader);

		return entryFromDTO;
	}

	private AccountEntry createAccountEntry(AccountEntry entry,
			Dictionary<Integer, Double> srcAccounts,
			Dictionary<Integer, Double> destAccounts, boolean hasReceipt,
			boolean nestedTransaction, DataReader dataReader) {

		Calendar.getInstance().getTime();
		Time t = new Time();
		t.setToNow();

		entry.creationTime = t.format3339(false);

		if (nestedTransaction == false) {
			dataReader.beginTransaction();
		}

		// The entry is saved before the movements, which read entry.id after this save.
		dataReader.save(entry, logAction);

		AccountItem toPopulate = new AccountItem();

		Enumeration<Integer> accountIds = destAccounts.keys();

		// Movements and balance changes are written only when there is exactly one source account;
		// with none or several, only the entry and any receipt action are saved.
		if (srcAccounts.size() == 1) {
			int srcAccountId = srcAccounts.keys().nextElement();
			AccountItem srcAccount = (AccountItem) dataReader
					.get(toPopulate, srcAccountId);

			double remainingAmount = srcAccounts.elements().nextElement();

			List<AccountingRuleItem> rules = dataReader.GetLastOpened()
					.GetAccountingRules();

			while (accountIds.hasMoreElements()) {
				int accountId = accountIds.nextElement();
				AccountItem destAccount = (AccountItem) dataReader.get(
						toPopulate, accountId);
				// A fresh rule is made for each destination. Its id is compared with a default
				// instance's id to tell whether a direct match was found, and the reverse branch
				// writes only into this fresh object.
				AccountingRuleItem rule = new AccountingRuleItem();

				for (AccountingRuleItem toIterate : rules) {
					if (toIterate.sourceAccountType == srcAccount.type
							&& toIterate.destinationAccountType == destAccount.type) {
						rule = toIterate;
						break;
					}

				}

				// no direct rule: read the rule for the opposite direction backwards, so each side
				// takes the inverted flag of the side that its account has there
				if (rule.id == new AccountingRuleItem().id) {

					// Example: a stored rule Income→Asset with both increment flags true, used for
					// an Asset→Income booking, gives false for both sides. If neither direction
					// matches, the flags keep a new rule's defaults.
					for (AccountingRuleItem toIterate : rules) {
						if (toIterate.sourceAccountType == destAccount.type
								&& toIterate.destinationAccountType == srcAccount.type) {
							rule.sourceAccountType = toIterate.destinationAccountType;
							rule.destinationAccountType = toIterate.sourceAccountType;
							rule.sourceAccountIncrement = !toIterate.destinationAccountIncrement;
							rule.destinationAccountIncrement = !toIterate.sourceAccountIncrement;
							break;
						}

					}
				}

				boolean srcIncrement = rule.sourceAccountIncrement;
				boolean destIncrement = rule.destinationAccountIncrement;

				// Example: amount 50, source balance 200 with srcIncrement false, and destination
				// balance 0 with destIncrement true. The source becomes 150 with a movement of
				// -50, and the destination becomes 50 with a movement of 50.
				double amount = destAccounts.get(accountId);

				AccountMovementItem srcMovement = new AccountMovementItem();

				srcMovement.accountEntryId = entry.id;
				srcMovement.accountId = srcAccount.getId();
				srcMovement.amount = amount;
				srcMovement.valueDate = entry.valueDate;
				srcMovement.contraAccountId = destAccount.getId();

				AccountMovementItem destMovement = new AccountMovementItem();

				destMovement.accountEntryId = entry.id;
				destMovement.accountId = destAccount.getId();
				destMovement.valueDate = entry.valueDate;
				destMovement.contraAccountId = srcAccount.getId();

				if (srcIncrement) {
					srcAccount.balance = srcAccount.balance + amount;
					srcMovement.amount = amount;
				} else {
					srcAccount.balance = srcAccount.balance - amount;
					srcMovement.amount = -1 * amount;
				}

				if (destIncrement) {
					destAccount.balance = destAccount.balance + amount;
					destMovement.amount = amount;
				} else {
					destAccount.balance = destAccount.balance - amount;
					destMovement.amount = -1 * amount;
				}

				// The source movement is saved first, and createReversingEntry relies on this id
				// order to tell source from destination.
				dataReader.save(srcMovement, logAction);
				dataReader.save(destMovement, logAction);
				// srcAccount is saved after every destination, so with several destinations its
				// balance accumulates each amount.
				dataReader.save(srcAccount, false);
				dataReader.save(destAccount, false);

			}
		}

		if (hasReceipt) {
			ContentValues values = new ContentValues(3);
			values.put("resourceId", entry.id);
			values.put("recourceType", DataReader.RESOURCE_ADD_IMAGE);
			values.put("actionType", DataReader.ACTIONTYPE_CREATE);

			dataReader.GetDB().insert("Actions",
					"id", values);
		}

		if (nestedTransaction == false) {
			dataReader.setTransactionSuccessFul();
			dataReader.endTransaction();

		}
		return entry;
	}

	public AccountEntry createAccountEntry(AccountEntry entry,
			Dictionary<Integer, Double> srcAccounts,
			Dictionary<Integer, Double> destAccounts, boolean hasReceipt) {
		
		return createAccountEntry(entry, srcAccounts, destAccounts, hasReceipt,
				false, DataReader.getInstance());

	}

	public void createOpeningBalance(AccountItem account, double balance) {

		AccountItem src = null;

		DataReader reader = DataReader.getInstance();
		AccountGroupItem group = reader.GetLastOpened();

		// Only the accounts returned for the group's root account are searched. The first whose
		// type name is "opening balance", ignoring case, becomes the source; if none is found, a
		// RuntimeException is thrown.
		for (Object iterate : DataReader.getInstance().getAccounts(group,
				group.RootAccount)) {
			
			AccountItem accountIterate = (AccountItem) iterate;
			AccountTypeItem type = (AccountTypeItem) reader.get(
					new AccountTypeItem(), accountIterate.type);
			if (type.name.equalsIgnoreCase("opening balance")) {
				src = accountIterate;
				break;
			}
		}

		if (src == null)
			throw new RuntimeException("no opening balance account available");

		Dictionary<Integer, Double> srcMap = new Hashtable<Integer, Double>();
		srcMap.put(src.getId(), balance);

		Dictionary<Integer, Double> destMap = new Hashtable<Integer, Double>();
		destMap.put(account.getId(), balance);

		AccountEntry entry = new AccountEntry();

		entry.title = BudgetBuddy.getInstance().getString(R.string.openingbalance);

		entry.amount = balance;
		Time t = new Time();
		t.setToNow();

		entry.valueDate = t.format3339(false);

		createAccountEntry(entry, srcMap, destMap, false);

	}

	public HashMap<String, Object> createReversingEntry(AccountEntry entry) {
		// Ordering by id puts the source movement first and the destination second, as
		// createAccountEntry saves them. Only these first two rows are read, and an entry with
		// fewer than two movements makes getInt run on a cursor past its last row.
		String sql = "select accountId from AccountMovements  where accountEntryId="
				+ entry.id + " order by id asc";

		DataReader reader = DataReader.getInstance();
		Cursor movementCursor = reader.rawQuery(sql, null);

		int sourceAccountId, destinationAccountId;
		try {
			movementCursor.moveToNext();
			sourceAccountId = movementCursor.getInt(0);
			movementCursor.moveToNext();
			destinationAccountId = movementCursor.getInt(0);
		} finally {
			movementCursor.close();
		}

		HashMap<String, Object> map = new HashMap<String, Object>();
		AccountEntry cancellationEntry = new AccountEntry();
		cancellationEntry.title = BudgetBuddy.getInstance().getString(R.string.cancellation)
				+ " " + entry.title;

		cancellationEntry.amount = entry.amount;

		map.put("entry", cancellationEntry);

		// The accounts are swapped: the original destination becomes the reversal's source, and
		// the original source its destination.
		AccountItem src = (AccountItem) reader.get(new AccountItem(),
				destinationAccountId);

		AccountItem dest = (AccountItem) reader.get(new AccountItem(),
				sourceAccountId);

		map.put("sourceAccount", src);
		map.put("destinationAccount", dest);
		return map;
	}
}
