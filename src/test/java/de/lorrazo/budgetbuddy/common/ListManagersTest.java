/*
 * Reads the type, rule, legacy-mapping and setting lists for one user after configuring a "Home"
 * group, and modifies one setting. Types are first collected into an id-to-name map, because rules
 * name account types by id.
 */
package de.lorrazo.budgetbuddy.common;

import static org.junit.Assert.*;

import de.lorrazo.budgetbuddy.TestServer;
import de.lorrazo.budgetbuddy.common.logic.AccountGroupManager;
import de.lorrazo.budgetbuddy.common.logic.AccountTypeManager;
import de.lorrazo.budgetbuddy.common.logic.AccountingRuleManager;
import de.lorrazo.budgetbuddy.common.logic.LegacyMappingManager;
import de.lorrazo.budgetbuddy.common.logic.SettingManager;
import de.lorrazo.budgetbuddy.common.model.dto.AccountTypeDTO;
import de.lorrazo.budgetbuddy.common.model.dto.AccountingRuleDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** types, rules, legacy mappings and settings */
public class ListManagersTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@AfterClass
	public static void stop() {
		TestServer.stop();
	}

	@Test
	public void listTypesRulesMappingsAndSettings() {
		String token = TestServer.webLogin("dora@example.org", "Secret123");
		String template = new AccountGroupManager().listAccountGroups(token).get(0).getId();
		String group = TestServer.configureGroup(token, "Home");

		ArrayList<AccountTypeDTO> types = new AccountTypeManager().listTypes(token);
		HashMap<String, String> typeNames = new HashMap<String, String>();
		for (AccountTypeDTO type : types) {
			typeNames.put(type.ID, type.Name);
		}
		// The names are compared as sets, so the listing order does not matter and duplicate names
		// would collapse.
		assertEquals(new HashSet<String>(java.util.Arrays.asList("current assets", "expenses", "income",
				"opening balance", "adjustment account")), new HashSet<String>(typeNames.values()));

		ArrayList<AccountingRuleDTO> rules = new AccountingRuleManager().listRules(token);
		AccountingRuleDTO expense = null;
		// If no rule has an expenses destination, expense stays null and the next assertion throws
		// a NullPointerException. If several match, the last one wins.
		for (AccountingRuleDTO rule : rules) {
			if ("expenses".equals(typeNames.get(rule.DestinationAccountType))) {
				expense = rule;
			}
		}
		assertEquals("current assets", typeNames.get(expense.SourceAccountType));
		// An expense lowers its current-assets source and raises its expenses destination.
		assertFalse(expense.SourceAccountIncrement);
		assertTrue(expense.DestinationAccountIncrement);

		// The test expects a mapping keyed by the template id, "::" and the group name, leading to
		// the id that configureGroup returned.
		String creationId = template + "::Home";
		assertEquals(group, new LegacyMappingManager().list(token, creationId).get(creationId));

		SettingManager settings = new SettingManager();
		assertTrue(settings.modify(token, "CURRENCY", "USD"));
		assertEquals("USD", settings.list(token).get("CURRENCY"));
		// An unknown token gives an empty map rather than null or an exception.
		assertTrue(settings.list("no token").isEmpty());
	}
}
