/*
 * Pins down how the client library handles unusual answers, using TestServer.startCanned to serve
 * one given body. Each test starts its own canned server and the @After method stops it. The cases
 * are account lists in any order, entries missing fields, failure answers, bodies that are not
 * JSON, and a server that cannot be reached.
 */
package de.lorrazo.budgetbuddy.common;

import static org.junit.Assert.*;

import de.lorrazo.budgetbuddy.TestServer;
import de.lorrazo.budgetbuddy.common.communication.ClientMessage;
import de.lorrazo.budgetbuddy.common.communication.ServerCommunicator;
import de.lorrazo.budgetbuddy.common.communication.ServerMessage;
import de.lorrazo.budgetbuddy.common.logic.AccountEntryManager;
import de.lorrazo.budgetbuddy.common.logic.AccountGroupManager;
import de.lorrazo.budgetbuddy.common.logic.AccountManager;
import de.lorrazo.budgetbuddy.common.logic.LoginManager;
import de.lorrazo.budgetbuddy.common.model.Account;
import de.lorrazo.budgetbuddy.common.model.AccountProperty;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** the rules that the library's calls rest on, against servers that answer one fixed thing */
public class ClientRulesTest {

	@After
	public void stop() {
		TestServer.stop();
	}

	/**
	 * JSONObject.quote escapes the content, so a JSON list travels as a string inside "content".
	 * For example, answer("[]") gives {"type": "success", "content": "[]"}.
	 */
	private static String answer(String content) {
		return "{\"type\": \"success\", \"content\": " + JSONObject.quote(content) + "}";
	}

	@Test
	public void aChildListedBeforeItsParentJoinsTheTreeAndItsBalance() throws Exception {
		// Cash is listed before its parent, and Lost names a parent "99" that is not listed. The
		// assertions expect Cash under Current Assets anyway and Lost dropped, which leaves the
		// root with one child.
		TestServer.startCanned(answer("[{\"ID\": \"2\", \"Name\": \"Cash\", \"ParentAccount\": \"1\", \"Type\": \"current assets\", \"Balance\": 5},"
				+ "{\"ID\": \"1\", \"Name\": \"Current Assets\", \"ParentAccount\": \"19\", \"Type\": \"current assets\", \"Balance\": 10,"
				+ " \"Properties\": [{\"Name\": \"VAT\", \"Data\": \"19\"}, {\"Name\": \"UNKNOWN\", \"Data\": \"x\"}]},"
				+ "{\"ID\": \"3\", \"Name\": \"Lost\", \"ParentAccount\": \"99\", \"Balance\": 1}]"));
		Account root = new AccountManager().listAccounts("7", "token");
		assertEquals(1, root.getChildAccounts().size());
		Account assets = root.getChildAccounts().get(0);
		assertEquals("Cash", assets.getChildAccounts().get(0).getName());
		assertEquals(10, assets.getBalance(), 0.001);
		// The UNKNOWN property is expected to be skipped, leaving only VAT, keyed by
		// AccountProperty.Type.VAT.
		assertEquals(1, assets.getProperties().size());
		assertEquals("19", assets.getProperties().get(AccountProperty.Type.VAT).getData());
	}

	@Test
	public void entriesMissingAnAmountOrADate() throws Exception {
		String date = "{\"d\": \"Tue, 03 Mar 2026 14:30:00 +0100\"}";
		TestServer.startCanned(answer("[{\"AccountEntryID\": \"5\", \"Name\": \"No amount\", \"ValueDate\": " + date
				+ ", \"CreationDate\": " + date + "}]"));
		// An entry without Amount still parses, with its amount reported as the string "NaN".
		assertEquals("NaN", new AccountEntryManager().listAccountEntries("7", "token").get(0).getAmount());
		// Without CreationDate the whole list fails, and listAccountEntries returns null rather
		// than a partial list.
		TestServer.startCanned(answer("[{\"AccountEntryID\": \"5\", \"Amount\": 3, \"ValueDate\": " + date + "}]"));
		assertNull(new AccountEntryManager().listAccountEntries("7", "token"));
	}

	@Test
	public void aFailureAnswerAndAServerThatCannotBeReached() throws Exception {
		TestServer.startCanned("{\"type\": \"failure\", \"content\": \"refused\"}");
		ClientMessage message = new ClientMessage();
		message.messageType = "accountgroup_list";
		ServerMessage answer = new ServerCommunicator().send(message);
		// succeeded is false for a "failure" type, while content still carries the server's text.
		assertFalse(ServerCommunicator.succeeded(answer));
		assertEquals("refused", answer.content);
		assertFalse(new AccountManager().deleteAccount("7", "1", "token"));
		assertFalse(new AccountManager().createChildAccount("7", "1", "Wallet", "token"));
		assertFalse(new AccountManager().renameAccount("7", "1", "Purse", "token"));
		// cannedRequest holds the path and query of the last request the canned server saw. The
		// checks expect register to hit the register page with the password kept out of that
		// string.
		assertFalse(new LoginManager().register("eva@example.org", "Secret123", "eva@example.org", new java.util.HashMap<String, String>()));
		assertTrue(TestServer.cannedRequest.startsWith("/synchronization/register.aspx?"));
		assertFalse(TestServer.cannedRequest.contains("Secret123"));
		assertTrue(new AccountGroupManager().listAccountGroups("token").isEmpty());

		// A body that is not JSON gives a message of type "jsonerror" instead of an exception.
		TestServer.startCanned("not json");
		assertEquals("jsonerror", new ServerCommunicator().send(message).type);

		// With no server running, send reports "ioerror", while listAccounts and getHTTPResponse
		// both return null.
		TestServer.stop();
		assertEquals("ioerror", new ServerCommunicator().send(message).type);
		assertNull(new AccountManager().listAccounts("7", "token"));
		assertNull(new ServerCommunicator().getHTTPResponse("http://www.finance-app.example/synchronization/updateavailable.aspx"));
	}
}
