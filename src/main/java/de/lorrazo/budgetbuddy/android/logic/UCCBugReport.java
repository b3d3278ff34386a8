/*
 * Sends crash reports to the app's server and then terminates the process. As the
 * uncaught-exception handler, it starts a new thread whose ReportTask calls reportBug. reportBug
 * writes an optional marker, the message and the stack trace into one string, posts it through
 * ServerCommunicator and calls System.exit(1).
 */
package de.lorrazo.budgetbuddy.android.logic;

import de.lorrazo.budgetbuddy.common.communication.ServerCommunicator;

import java.io.PrintWriter;
import java.io.StringWriter;

public class UCCBugReport implements Thread.UncaughtExceptionHandler {

	/**
	 * sends a bug report to server and exits the app
	 */
	public void reportBug(Throwable ex, boolean isCaught, String message) {
		StringWriter stackTrace = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stackTrace);
		// Resulting text: "Exception is caught" directly followed by "message: <text>--" and then
		// the stack trace, with no separator between the parts.
		if (isCaught)
		{
			printWriter.append("Exception is caught");
		}
		if (message != null)
		{
			printWriter.append("message: ").append(message).append("--");
		}
		ex.printStackTrace(printWriter);
		ServerCommunicator com = new ServerCommunicator();
		com.getHTTPResponse("http://www.finance-app.example/mobile/bugreport.aspx?os=android&v=1000",stackTrace.getBuffer().toString());
		System.exit(1);		
	}
	
	public void logError(Throwable ex, String message) {
		
	}
	
	//is invoked when App is crashing
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// Runs the report on a new thread so that the network request happens off the crashing
		// thread.
		ReportTask bugReportTask = new ReportTask(e, t,false,null);
		Thread reportingThread = new Thread(bugReportTask);
		reportingThread.setUncaughtExceptionHandler(null);
		reportingThread.start();
	}

	private class ReportTask implements Runnable
	{
		private Throwable ex = null;
		private boolean caught = false;
		private String message = null;
		public ReportTask(Throwable ex, Thread t, boolean caught, String message)
		{
			this.ex = ex;
			this.message = message;
		}
		
		public void run() {
			reportBug(ex, caught, message);
			
		}
		
	}

}
