package de.lorrazo.budgetbuddy.android;

import de.lorrazo.budgetbuddy.android.logic.UCCBugReport;

/** runs in a child JVM: the app's crash handler, installed as the main activity does, then a crash */
public class CrashingApp {

	public static void main(String[] args) {
		Thread.setDefaultUncaughtExceptionHandler(new UCCBugReport());
		throw new IllegalStateException("crash for the report");
	}
}
