/*
 * Receives what the loggers emit; Log hands every message to the one handler set through
 * Log.setLogHandler.
 */
package de.lorrazo.common.log;

public interface LogHandler {

	void d(String tag, String msg);

	void i(String tag, String msg);

	void w(String tag, String msg, Throwable tr);

	void e(String tag, String msg, Throwable tr);
}
