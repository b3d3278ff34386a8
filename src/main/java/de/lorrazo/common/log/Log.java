/*
 * Per-name loggers whose verbosity comes from an optional properties file read once when the class
 * loads, and which forward every message to one shared, replaceable LogHandler. The constructor
 * resolves each logger's level from that file. Each level method compares the level against its
 * own threshold, then hands tag and text to a static delegate that reads the current handler on
 * every call. Replacing the handler with setLogHandler therefore redirects all existing loggers at
 * once.
 */
package de.lorrazo.common.log;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class Log {
	private static LogHandler sLogHandler;
	private String mTag = null;
	/**
	 * Higher numbers are more verbose, and a message is emitted when the logger's level is at
	 * least the message's constant. Level 4, for example, shows info, warning, severe and throwing
	 * but drops fine, finer and finest.
	 */
	private static final int LEVEL_FINEST = 7;
	private static final int LEVEL_FINER = 6;
	private static final int LEVEL_FINE = 5;
	private static final int LEVEL_INFO = 4;
	private static final int LEVEL_WARN = 3;
	private static final int LEVEL_SEVERE = 2;
	private static final int LEVEL_THROWING = 1;
	private static final int LEVEL_ALL = LEVEL_FINEST;

	// index of the caller's frame in the current thread's stack trace
	private static final int STACKTRACE_POSITION = 3;

	/**
	 * With no properties file or no matching key, a logger stays at the most verbose level.
	 */
	private int mLoglevel = LEVEL_ALL;

	private static Properties sProperties = null;
	

	private static final String FINEST = "FINEST ";
	private static final String FINER = "FINER ";
	private static final String FINE = "FINE ";
	private static final String TRACE = "TRACE ";
	private static final String THROWING = "THROWING ";
	private static final String ENTERING = "ENTERING ";
	private static final String EXITING = "EXITING ";

	static {
		Properties retVal = null;
		File file = new File("/data/log.props");
		// If the file is absent or fails to load, sProperties stays null and the constructor skips
		// level lookup, so the synchronized block in getLogLevel is never reached with null.
		if (file.exists()) {
			Properties prop = new Properties();
			try (FileInputStream in = new FileInputStream(file)) {
				prop.load(in);
				retVal = prop;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		sProperties = retVal;
		sLogHandler = new ConsoleLogHandler();
	}
	
	
	
	public static void setLogHandler(LogHandler handler){
		// Rejecting null keeps the static delegates below from dereferencing a null handler.
		if(handler == null){
			throw new IllegalArgumentException("NULL is forbidden");
		}
		sLogHandler = handler;
	}

	/**
	 * Each call makes a fresh instance whose level is fixed at construction.
	 */
	public static Log getLogger(String logname) {
		return new Log(logname);
	}

	private static int getLogLevel(String logName) {
		int retVal = LEVEL_ALL;
		synchronized (sProperties) {
			// An exact logger-name key wins over the "*" key, and a value of "*" or one that fails
			// to parse leaves LEVEL_ALL. For example, "*=2" plus "Sync=5" gives Sync level 5 and
			// every other logger level 2.
			if (sProperties.containsKey(logName)) {
				String value = sProperties.getProperty(logName);
				if (!"*".equals(value)) {
					try {
						retVal = Integer.parseInt(value);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			} else if (sProperties.containsKey("*")) {
				String value = sProperties.getProperty("*");
				if (!"*".equals(value)) {
					try {
						retVal = Integer.parseInt(value);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
			return retVal;
		}
	}

	private Log(String logName) {
		mTag = logName;
		if (sProperties != null) {
			mLoglevel = getLogLevel(logName);
		}
	}

	public void info(String msg) {
		if (mLoglevel >= LEVEL_INFO) {
			i(mTag, msg);
		}
	}
	
	public void warning(String msg) {
		if (mLoglevel >= LEVEL_WARN) {
			w(mTag, msg, null);
		}
	}

	public void severe(String msg) {
		if (mLoglevel >= LEVEL_SEVERE) {
			e(mTag, msg,null);
		}
	}

	
	public void fine(String msg) {
		if (mLoglevel >= LEVEL_FINE) {
			d(mTag, FINE + msg);
		}
	}
	public void finer(String msg) {
		if (mLoglevel >= LEVEL_FINER) {
			d(mTag, FINER + msg);
		}
	}

	public void finest(String msg) {
		if (mLoglevel >= LEVEL_FINEST) {
			d(mTag, FINEST + msg);
		}
	}
	
	/**
	 * The entering, exiting and trace methods send through d without checking mLoglevel, so they
	 * print even when the fine levels are switched off.
	 */
	public void entering(String sourceClass, String sourceMethod) {
		d(mTag, ENTERING + "class:" + sourceClass + "method: " + sourceMethod);
	}

	public void entering(String sourceClass, String sourceMethod, Object param) {
		d(mTag, ENTERING + "class:" + sourceClass + "method: " + sourceMethod
				+ "param: " + param);
	}
	public void entering(String sourceClass, String sourceMethod, Object[] params) {
	    StringBuilder param = new StringBuilder();
	    param.append('(');
	    // L is the last index, so {1, "a"} yields "(1,a)", and an empty array skips the loop and
	    // yields "()".
	    int L = params.length - 1;
	    for (int i=0; i <= L; i++) {
	        Object object = params[i];
	        param.append(object);
	        if (i < L)
	            param.append(',');
	    }
	    param.append(')');
            
            d(mTag, ENTERING + "class:" + sourceClass + "method: " + sourceMethod
                                            + "param: " + param.toString());
	}
	
	public void exiting( String sourceClass, String sourceMethod){
		d(mTag, EXITING + "class:" + sourceClass + "method: " + sourceMethod);
	}
	
	public void exiting( String sourceClass, String sourceMethod,Object result){
		d(mTag, EXITING + "class:" + sourceClass + "method: " + sourceMethod
										+ "result: " + result);
	}
	
	public void throwing(String sourceClass, String sourceMethod,Throwable thrown) {
		if (mLoglevel >= LEVEL_THROWING) {
			w(mTag, THROWING + "class:" + sourceClass + "method: " + sourceMethod,
					thrown);
		}
	}
	
	public void entering(){
		// The length check avoids indexing past a stack with no frame at STACKTRACE_POSITION; when
		// that frame exists, it supplies the class and method names.
		if(Thread.currentThread().getStackTrace().length > STACKTRACE_POSITION){
			StackTraceElement calling = Thread.currentThread().getStackTrace()[STACKTRACE_POSITION];
			entering(calling.getClassName(),calling.getMethodName());
		}else{
			d(mTag, "could not trace enter call");
		}
	}
	
	public void exiting(){
		if(Thread.currentThread().getStackTrace().length > STACKTRACE_POSITION){
			StackTraceElement calling = Thread.currentThread().getStackTrace()[STACKTRACE_POSITION];
			exiting(calling.getClassName(),calling.getMethodName());
		}else{
			d(mTag, "could not trace exit call");
		}
	}
	
	public void trace(){
		if(Thread.currentThread().getStackTrace().length > STACKTRACE_POSITION){
			StackTraceElement calling = Thread.currentThread().getStackTrace()[STACKTRACE_POSITION];
			StringBuilder builder = new StringBuilder();
			builder.append(TRACE);
			// Builds "TRACE " followed by the current millis, file name, method name and line
			// number, separated by semicolons.
			builder.append(System.currentTimeMillis()).append(";")
			.append(calling.getFileName()).append(";")
			.append(calling.getMethodName()).append(";")
			.append(calling.getLineNumber());
			d(mTag,builder.toString());
		}else{
			d(mTag, "could not trace call");
		}
	}
	
	
	
	public void throwing(Throwable thrown) {
		StackTraceElement calling = Thread.currentThread().getStackTrace()[STACKTRACE_POSITION];
		// Method name and line are folded into the sourceMethod argument, such as "save line: 42",
		// and the level check in throwing(String, String, Throwable) then applies.
		throwing(calling.getClassName(),String.format("%s line: %d",calling.getMethodName(),calling.getLineNumber()),thrown);
	}

        
    private static void d(String tag,String msg){
            sLogHandler.d(tag,msg);
    }
    private static void i(String tag,String msg){
	sLogHandler.i(tag,  msg);
    }
    private static void w(String tag,String msg,Throwable tr){
	    sLogHandler.w(tag, msg, tr);
    }
    private static void e(String tag,String msg,Throwable tr){
	sLogHandler.e(tag, msg, tr);
    }

}
