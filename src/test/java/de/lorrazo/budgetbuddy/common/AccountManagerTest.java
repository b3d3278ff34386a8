/*
 * Checks AccountManager in one user's "Home" group on the test server. The tree comes back rooted
 * at "19" with the template's accounts, and accounts can be created under children, renamed and
 * deleted. Each step re-lists the tree and finds accounts again by name instead of reusing objects
 * from an earlier listing.
 */
package de.lorrazo.budgetbuddy.common;

import static org.junit.Assert.*;

import de.lorrazo.budgetbuddy.TestServer;
import de.lorrazo.budgetbuddy.common.logic.AccountManager;
import de.lorrazo.budgetbuddy.common.model.Account;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** the account tree under root "19" */
public class AccountManagerTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@AfterClass
	public static void stop() {
		TestServer.stop();
	}

	/**
	 * Searches only direct children, by exact name, and returns null when none matches. A missing
	 * inner level in the chained calls below therefore ends in a NullPointerException.
	 */
	static Account child(Account parent, String name) {
		for (Account account : parent.getChildAccounts()) {
			if (name.equals(account.getName())) {
				return account;
			}
		}
		return null;
	}

	@Test
	public void createListRenameAndDeleteAccounts() {
		String token = TestServer.webLogin("carl@example.org", "Secret123");
		String group = TestServer.configureGroup(token, "Home");
		AccountManager manager = new AccountManager();

		Account root = manager.listAccounts(group, token);
		assertEquals("19", root.getId());
		Account assets = child(root, "Current Assets");
		assertEquals("current assets", assets.getType());
		assertNotNull(child(assets, "Cash"));
		assertNotNull(child(child(root, "Expenses"), "Groceries"));

		assertTrue(manager.createChildAccount(group, assets.getId(), "Wallet", token));
		Account wallet = child(child(manager.listAccounts(group, token), "Current Assets"), "Wallet");
		// The return value is not checked here. The type assertion below expects a child created
		// without a type of its own to carry its parent's "current assets" type.
		manager.createChildAccount(group, wallet.getId(), "Coins", token);
		root = manager.listAccounts(group, token);
		wallet = child(child(root, "Current Assets"), "Wallet");
		assertEquals("current assets", child(wallet, "Coins").getType());

		// TestServer.online gives the server-side record of an account by name. Marking Wallet
		// hidden before the rename lets the test check that the rename keeps the flag.
		TestServer.online("Wallet").hidden = true;
		assertTrue(manager.renameAccount(group, wallet.getId(), "Purse", token));
		assertTrue(TestServer.online("Purse").hidden);
		assets = child(manager.listAccounts(group, token), "Current Assets");
		assertNull(child(assets, "Wallet"));
		assertNotNull(child(child(assets, "Purse"), "Coins"));

		// The id taken before the rename still names the account, now called Purse.
		assertTrue(manager.deleteAccount(group, wallet.getId(), token));
		assertNull(child(child(manager.listAccounts(group, token), "Current Assets"), "Purse"));
	}
}
