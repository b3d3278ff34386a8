/*
 * Runs AccountGroupManager against the test server for one logged-in web user. It clones the
 * template group twice, then checks listing, renaming, activation and deletion, re-listing after
 * each change. The server is started once for the class and stopped after it, so every test method
 * here sees the same server state.
 */
package de.lorrazo.budgetbuddy.common;

import static org.junit.Assert.*;

import de.lorrazo.budgetbuddy.TestServer;
import de.lorrazo.budgetbuddy.common.logic.AccountGroupManager;
import de.lorrazo.budgetbuddy.common.model.AccountGroup;
import de.lorrazo.budgetbuddy.common.model.AccountGroupProperty;

import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** account groups, with their #ACTIVE and #TEMPLATE markers */
public class AccountGroupManagerTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@AfterClass
	public static void stop() {
		TestServer.stop();
	}

	/**
	 * Linear search by exact, case-sensitive name. It returns null when no group matches, which
	 * the deletion check below relies on.
	 */
	private static AccountGroup named(ArrayList<AccountGroup> groups, String name) {
		for (AccountGroup group : groups) {
			if (name.equals(group.getName())) {
				return group;
			}
		}
		return null;
	}

	@Test
	public void cloneListRenameActivateAndDelete() {
		String token = TestServer.webLogin("ben@example.org", "Secret123");
		AccountGroupManager manager = new AccountGroupManager();
		// The first listed group is taken to be the template. The assertions require its id to
		// reach callers without a "#" marker while isTemplate still reports the marker.
		AccountGroup template = manager.listAccountGroups(token).get(0);
		assertTrue(template.isTemplate());
		assertFalse(template.getId().contains("#"));

		assertTrue(manager.cloneAccountGroup(token, template.getId(), "c1", "Home"));
		assertTrue(manager.cloneAccountGroup(token, template.getId(), "c2", "Work"));
		ArrayList<AccountGroup> groups = manager.listAccountGroups(token);
		assertEquals(3, groups.size());
		AccountGroup home = named(groups, "Home");
		AccountGroup work = named(groups, "Work");
		// Only the first clone is expected to become active; the second is neither active nor a
		// template.
		assertTrue(home.isActive());
		assertFalse(home.isTemplate());
		assertFalse(work.isActive() || work.isTemplate());
		assertEquals("EUR", home.getProperties().get(AccountGroupProperty.Type.CURRENCY).getData());

		// After the rename the assertions expect Office, not Home, to carry the active flag, so
		// the list is read again instead of reusing the old objects.
		assertTrue(manager.renameAccountGroup(token, work.getId(), "Office"));
		groups = manager.listAccountGroups(token);
		assertTrue(named(groups, "Office").isActive());
		assertFalse(named(groups, "Home").isActive());

		manager.setActiveAccountGroup(token, home.getId());
		assertTrue(named(manager.listAccountGroups(token), "Home").isActive());

		manager.deleteAccountGroup(token, work.getId());
		groups = manager.listAccountGroups(token);
		assertEquals(2, groups.size());
		assertNull(named(groups, "Office"));
		// An id that names no template must make cloning return false rather than throw.
		assertFalse(manager.cloneAccountGroup(token, "no template", "c3", "Other"));
	}
}
