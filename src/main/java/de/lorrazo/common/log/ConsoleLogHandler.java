/*
 * LogHandler that writes each message to standard output as a level letter and a space, then the
 * tag and message joined with no separator, so tag "Db" and message "ok" give "I Dbok".
 */
package de.lorrazo.common.log;

final class ConsoleLogHandler implements LogHandler{

	@Override
	public void d(String tag, String msg) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("D ").append(tag).append(msg);
		System.out.println(buffer.toString());

	}

	@Override
	public void i(String tag, String msg) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("I ").append(tag).append(msg);
		System.out.println(buffer.toString());
	}

	@Override
	public void w(String tag, String msg, Throwable tr) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("W ").append(tag).append(msg);
		System.out.println(buffer.toString());
		// Warnings and errors also dump the throwable's stack trace, which printStackTrace sends
		// to standard error rather than next to the message.
		if(tr != null){
			tr.printStackTrace();
		}
	}

	@Override
	public void e(String tag, String msg, Throwable tr) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("E ").append(tag).append(msg);
		System.out.println(buffer.toString());
		if(tr != null){
			tr.printStackTrace();
		}
		
	}

}
