/*
 * Runs CrashingApp in a separate JVM with the crash handler installed and checks the result
 * against the stub server. Exactly one bug report carrying the exception text must arrive, and the
 * process must exit with code 1.
 */
package de.lorrazo.budgetbuddy.android;

import static org.junit.Assert.*;

import de.lorrazo.budgetbuddy.TestServer;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** a crash posts its stack trace and ends the app */
public class BugReportTest {

	@After
	public void stop() {
		TestServer.stop();
	}

	@Test
	public void anUncaughtExceptionIsReportedAndTheAppExits() throws Exception {
		TestServer.start();
		String classPath = "target/classes" + File.pathSeparator + "target/test-classes" + File.pathSeparator
				+ new File(JSONObject.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// The hosts file property makes the child JVM resolve host names through stubs/hosts.
		Process app = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djdk.net.hosts.file=stubs/hosts", "-cp", classPath, CrashingApp.class.getName()).inheritIO().start();
		assertTrue(app.waitFor(60, TimeUnit.SECONDS));
		assertEquals(1, app.exitValue());
		assertEquals(1, TestServer.stub.bugReports.size());
		assertTrue(TestServer.stub.bugReports.get(0).contains("IllegalStateException: crash for the report"));
	}
}
