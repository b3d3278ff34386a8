/*
 * Asks the server whether a newer app version exists and shows an update toast if so. updateCheck
 * starts a background thread with a fresh instance only when more than an hour has passed since
 * lastCheck, which is static and therefore shared by all instances. run calls isAvailable and
 * notifies only on true.
 */
package de.lorrazo.budgetbuddy.android.logic;

import de.lorrazo.budgetbuddy.common.communication.ServerCommunicator;

public class UCCUpdateCheck implements Runnable {

	/**
	 * One hour in milliseconds.
	 */
	private static final long CHECKINTERVAL = 1000*60*60;
	private static long lastCheck = 0;
	/**
	 * checks if the current version of the app can be updated
	 */
	public boolean isAvailable()
	{
		boolean available = false;
		try
		{
			ServerCommunicator communicator = new ServerCommunicator();
			String response = communicator.getHTTPResponse(ServerCommunicator.appendVersionParams(new StringBuilder("http://www.finance-app.example/synchronization/updateavailable.aspx"),true).toString());
			// Boolean.valueOf yields true only for "true" ignoring case; any other response,
			// including null, counts as no update.
			available = Boolean.valueOf(response);
			// Updated only after a request succeeds, so after a failure the next updateCheck tries
			// again immediately.
			lastCheck = System.currentTimeMillis();
		
		}
		catch (Exception ex)
		{
			available = false;
			ex.printStackTrace();
		}
		
		return available;
	}
	public void run() {
		boolean available = isAvailable();
		if (available)
		{
			NotificationManager.getInstance().notifyUpdateAvailable();
		}
	}
	
	public void updateCheck()
	{
		if (System.currentTimeMillis()-lastCheck > CHECKINTERVAL)
		{
			Thread updateCheckThread = new Thread(new UCCUpdateCheck());
			updateCheckThread.start();
		}
	}
}
