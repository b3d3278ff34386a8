/*
 * Takes one web account through its lifecycle on the test server: register, duplicate
 * registration, mail requests, login, session info and deletion. Each call reports the server's
 * answer through the shared result map. Later steps rely on the state that earlier ones leave
 * behind.
 */
package de.lorrazo.budgetbuddy.common;

import static org.junit.Assert.*;

import de.lorrazo.budgetbuddy.TestServer;
import de.lorrazo.budgetbuddy.common.logic.LoginManager;
import de.lorrazo.budgetbuddy.common.model.SessionInfo;

import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** the web component's account calls */
public class LoginManagerTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@AfterClass
	public static void stop() {
		TestServer.stop();
	}

	@Test
	public void registerLogInAndDeleteTheWebAccount() {
		LoginManager manager = new LoginManager();
		HashMap<String, String> result = new HashMap<String, String>();
		assertTrue(manager.register("anna@example.org", "Secret123", "anna@example.org", result));
		assertFalse(manager.register("anna@example.org", "Secret123", "anna@example.org", result));

		assertTrue(manager.requestLogin("anna@example.org", result));
		assertFalse(manager.requestLogin("nobody@example.org", result));
		assertTrue(manager.sendRegistrationEmailAgain("anna@example.org", result));
		assertFalse(manager.sendRegistrationEmailAgain("nobody@example.org", result));

		assertFalse(manager.login("anna@example.org", "wrong", result));
		assertTrue(manager.login("anna@example.org", "Secret123", result));
		// A successful login leaves "content" as the token and a second value separated by ";", so
		// the token is the part before the first ";".
		String token = result.get("content").split(";")[0];

		SessionInfo session = manager.getSessionInfo(token);
		assertEquals("active", session.SessionState);
		assertEquals("anna@example.org", session.UserIdentifier);
		// For an unknown token getSessionInfo still returns an object, with SessionState null.
		assertNull(manager.getSessionInfo("no token").SessionState);

		assertTrue(manager.deleteWebAccount(token));
		// After deletion the same credentials must no longer log in.
		assertFalse(manager.login("anna@example.org", "Secret123", result));
	}
}
