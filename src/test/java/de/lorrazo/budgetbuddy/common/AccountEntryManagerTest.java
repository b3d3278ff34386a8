/*
 * exercises AccountEntryManager against TestServer without Android. It books entries in a group
 * the test sets up and checks the listing, account balances, a VAT change, a rename, deletes and
 * receipt uploads, both direct and through the callback. The server runs once for the whole class,
 * and accounts are found through AccountManagerTest.child.
 */
package de.lorrazo.budgetbuddy.common;

import static org.junit.Assert.*;

import de.lorrazo.budgetbuddy.TestServer;
import de.lorrazo.budgetbuddy.common.communication.ServerCommunicator;
import de.lorrazo.budgetbuddy.common.logic.AccountEntryManager;
import de.lorrazo.budgetbuddy.common.logic.AccountManager;
import de.lorrazo.budgetbuddy.common.model.Account;
import de.lorrazo.budgetbuddy.common.model.AccountEntry;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** entries, their VAT, names and receipts */
public class AccountEntryManagerTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@AfterClass
	public static void stop() {
		TestServer.stop();
	}

	/**
	 * keeps the entries with the given name, in listed order.
	 */
	private static ArrayList<AccountEntry> rows(ArrayList<AccountEntry> entries, String name) {
		ArrayList<AccountEntry> rows = new ArrayList<AccountEntry>();
		for (AccountEntry entry : entries) {
			if (name.equals(entry.getName())) {
				rows.add(entry);
			}
		}
		return rows;
	}

	@Test
	public void createListChangeDeleteAndAttachReceipts() throws Exception {
		String token = TestServer.webLogin("emil@example.org", "Secret123");
		String group = TestServer.configureGroup(token, "Home");
		AccountManager accounts = new AccountManager();
		Account root = accounts.listAccounts(group, token);
		String cash = AccountManagerTest.child(AccountManagerTest.child(root, "Current Assets"), "Cash").getId();
		String groceries = AccountManagerTest.child(AccountManagerTest.child(root, "Expenses"), "Groceries").getId();
		AccountEntryManager manager = new AccountEntryManager();

		Calendar afternoon = Calendar.getInstance();
		// Calendar months count from zero, hence the MARCH constant; seconds are set to 0 while
		// milliseconds keep the current value.
		afternoon.set(2026, Calendar.MARCH, 3, 14, 30, 0);
		// the extra 19 is the VAT rate, which the server keeps as "19" below.
		assertTrue(manager.createEntry(group, 20.0, 19, cash, groceries, "Market", afternoon.getTime(), token));
		assertTrue(manager.createEntry(group, 5.5, cash, groceries, "Bakery", afternoon.getTime(), token));

		ArrayList<AccountEntry> entries = manager.listAccountEntries(group, token);
		// the two entries come back as four rows, each entry once from each side: the second
		// Market row has Groceries as its source.
		assertEquals(4, entries.size());
		ArrayList<AccountEntry> market = rows(entries, "Market");
		assertEquals(cash, market.get(0).getSourceAccountID());
		assertEquals(groceries, market.get(0).getDestinationAccountID());
		assertEquals(groceries, market.get(1).getSourceAccountID());
		assertEquals("20.0", market.get(0).getAmount());
		assertTrue(market.get(0).getValueDate(), market.get(0).getValueDate().contains("03 Mar 2026 14:30:00"));
		root = accounts.listAccounts(group, token);
		// Cash paid 20.0 + 5.5 = 25.5, which Groceries received.
		assertEquals(-25.5, AccountManagerTest.child(AccountManagerTest.child(root, "Current Assets"), "Cash").getBalance(), 0.001);
		assertEquals(25.5, AccountManagerTest.child(AccountManagerTest.child(root, "Expenses"), "Groceries").getBalance(), 0.001);

		String marketId = market.get(0).getAccountEntryId();
		assertEquals("19", TestServer.stub.groups.get(group).entries.get(marketId).vat);
		assertTrue(manager.changeVAT(group, marketId, 7, token));
		assertEquals("7", TestServer.stub.groups.get(group).entries.get(marketId).vat);
		assertTrue(manager.renameAccountEntry(group, marketId, "Farmers market", token));
		// the rename applies to both rows of the entry.
		assertEquals(2, rows(manager.listAccountEntries(group, token), "Farmers market").size());
		String bakeryId = rows(manager.listAccountEntries(group, token), "Bakery").get(0).getAccountEntryId();
		assertTrue(manager.deleteAccountEntry(bakeryId, token));
		assertTrue(rows(manager.listAccountEntries(group, token), "Bakery").isEmpty());
		// deleting an unknown id returns false rather than throwing.
		assertFalse(manager.deleteAccountEntry("no entry", token));

		File receipt = File.createTempFile("receipt", ".jpg");
		Files.write(receipt.toPath(), new byte[] { 1, 2, 3, 4 });
		ServerCommunicator communicator = new ServerCommunicator();
		// the communicator gets the login token for the direct upload.
		communicator.token = token;
		assertTrue(manager.uploadReceipt(token, receipt, communicator, marketId));
		assertNotNull(rows(manager.listAccountEntries(group, token), "Farmers market").get(0).getFileResource());

		// two successes are awaited, one from the upload createEntry starts with the receipt and
		// one from the explicit upload below; since receiptUploadFail does nothing, a failure only
		// shows as the await timing out.
		final CountDownLatch uploaded = new CountDownLatch(2);
		AccountEntryManager.ReceiptUploadCallback callback = new AccountEntryManager.ReceiptUploadCallback() {
			public void receiptUploadSuccess(File file) {
				uploaded.countDown();
			}

			public void receiptUploadFail(File file) {
			}
		};
		assertTrue(manager.createEntry(group, 3.0, cash, groceries, "Kiosk", afternoon.getTime(), token, receipt, callback));
		String kioskId = rows(manager.listAccountEntries(group, token), "Kiosk").get(0).getAccountEntryId();
		manager.uploadReceipt(token, receipt, kioskId, callback);
		assertTrue(uploaded.await(10, TimeUnit.SECONDS));
		// the server describes the stored file by its size, and the receipt has 4 bytes.
		assertEquals("4 bytes", rows(manager.listAccountEntries(group, token), "Kiosk").get(0).getFileResource().Metadata);
	}
}
