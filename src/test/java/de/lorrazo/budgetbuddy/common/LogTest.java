/*
 * Swaps Log's private static properties and handler by reflection, logs through three loggers, and
 * checks which calls reach the handler and in what form. The finally block restores both statics,
 * so later tests keep the original logging setup.
 */
package de.lorrazo.budgetbuddy.common;

import static org.junit.Assert.*;

import de.lorrazo.common.log.Log;
import de.lorrazo.common.log.LogHandler;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.Test;

/** per-logger levels from the properties, and one replaceable handler */
public class LogTest {

	@Test
	public void levelsFromThePropertiesGoToTheReplacedHandler() throws Exception {
		Properties properties = new Properties();
		// "*" gives the default level, used by Db, which has no line of its own. A number caps how
		// fine a message may get through. Other's value "*" lets every level pass, as the expected
		// output shows.
		properties.load(new StringReader("*=2\nSync=5\nOther=*\n"));
		Field field = Log.class.getDeclaredField("sProperties");
		field.setAccessible(true);
		Object before = field.get(null);
		Field handler = Log.class.getDeclaredField("sLogHandler");
		handler.setAccessible(true);
		Object handlerBefore = handler.get(null);
		final ArrayList<String> lines = new ArrayList<String>();
		try {
			field.set(null, properties);
			Log.setLogHandler(new LogHandler() {
				public void d(String tag, String msg) {
					lines.add("d " + tag + " " + msg);
				}

				public void i(String tag, String msg) {
					lines.add("i " + tag + " " + msg);
				}

				public void w(String tag, String msg, Throwable tr) {
					lines.add("w " + tag + " " + msg);
				}

				public void e(String tag, String msg, Throwable tr) {
					lines.add("e " + tag + " " + msg);
				}
			});
			Log sync = Log.getLogger("Sync");
			Log db = Log.getLogger("Db");
			Log other = Log.getLogger("Other");
			sync.fine("a");
			sync.finest("b");
			db.severe("c");
			db.warning("d");
			other.finest("e");
			// FINE and FINEST go to d with the level name before the message, and SEVERE goes to e
			// with the message alone. Sync's finest and Db's warning are filtered out.
			assertEquals("[d Sync FINE a, e Db c, d Other FINEST e]", lines.toString());
		} finally {
			field.set(null, before);
			handler.set(null, handlerBefore);
		}
		try {
			// A null handler is expected to be rejected with IllegalArgumentException; fail()
			// marks the case where it is accepted.
			Log.setLogHandler(null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
