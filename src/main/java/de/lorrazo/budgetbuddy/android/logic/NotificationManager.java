/*
 * Shows short toast messages from any thread, optionally prefixed by a string resource. notifyUser
 * drops a repeat of the same resource id within 60 seconds, builds the text and hands a NotifyTask
 * to a single-thread executor whose queue holds one waiting task. The task sleeps for its delay,
 * then posts the toast to the UI thread of the BudgetBuddy instance. While one task runs and
 * another waits, further submissions are rejected and silently discarded.
 */
package de.lorrazo.budgetbuddy.android.logic;

import android.widget.Toast;

import de.lorrazo.budgetbuddy.android.BudgetBuddy;
import de.lorrazo.budgetbuddy.android.R;

import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NotificationManager {

	private static NotificationManager instance;
	public static int NOTIFICATION_NOLOGINCREDENTIALS = 10000;
	/**
	 * Id and time of the last notification that had a heading; together they drive the 60-second
	 * repeat suppression.
	 */
	private int lastNotificationId=-1;
	private long lastNotifiedOn = 0L;
	/**
	 * Sentinel meaning "no resource prefix"; such messages also bypass repeat suppression.
	 */
	private static int NOHEADING = Integer.MIN_VALUE;
	private ThreadPoolExecutor threadPoolExecutor = null;
	BlockingQueue<Runnable> notificationsBlockingQueue = null;

	private class NotifyTask extends TimerTask {
		private String text = "";
		/**
		 * Passed straight to Toast.makeText as the duration, so it should be Toast.LENGTH_SHORT or
		 * LENGTH_LONG; the constructor overwrites this default.
		 */
		private int length = 4000;
		private int delay = 0;
		
		public NotifyTask(String text, int length, int delay) {
			this.text = text;
			this.length = length;
			this.delay = delay;
		}
		
		@Override
		public void run() {
			// The sleep runs on the executor's only thread, so a delay also holds back the task
			// waiting behind it.
			if (delay > 0)
			{
				try
				{
				Thread.sleep(delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			BudgetBuddy.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(
							BudgetBuddy.getInstance().getApplicationContext(),
							NotifyTask.this.text, NotifyTask.this.length).show();
				}
			});
		}
	}

	private NotificationManager() {
		notificationsBlockingQueue = new LinkedBlockingQueue<Runnable>(1);
		// One worker thread plus a queue of capacity 1: at most two notifications are pending at
		// once, and execute throws for a third.
		threadPoolExecutor = new ThreadPoolExecutor(1, 1, 1000L, TimeUnit.SECONDS, notificationsBlockingQueue);   
	}

	public static synchronized NotificationManager getInstance() {
		if (instance == null)
			instance = new NotificationManager();
		return instance;
	}

	public void notifyUser(int notification, String additionalText, int length, int delay) {

		if (notification != NOHEADING)
		{
			if (notification == lastNotificationId)
			{
				// Example: the same id at t and at t+30 s shows only once; at t+61 s it shows
				// again and restarts the window.
				if (lastNotifiedOn+60000>System.currentTimeMillis()) return; //don't repeatedly notify
			}
			lastNotificationId = notification;
			lastNotifiedOn = System.currentTimeMillis();
		}
		
		StringBuilder sB = new StringBuilder();
		try
		{
			// A failed resource lookup is swallowed, leaving only additionalText in the message.
			if (notification != NOHEADING)
			{
				sB.append(BudgetBuddy.getInstance().getResources().getString(notification));
				sB.append(" ");
			}
		}
		catch (Exception ex)
		{}
		sB.append(additionalText);
		try
		{
			threadPoolExecutor.execute(new NotifyTask(sB.toString(),length, delay));
		}
		catch (Exception e) {
			//ignore result
		}
	}

	/**
	 * Long toast shown after a 5-second delay.
	 */
	public void notifyUser(int notification, String additionalText) {
		this.notifyUser(notification, additionalText, Toast.LENGTH_LONG,5000);
	}
	
	public void notifyUserInput() {
		// No prefix, no delay and never throttled.
		this.notifyUser(NOHEADING, BudgetBuddy.getInstance().getResources().getString(R.string.mes_warn_viewnotvalidated),Toast.LENGTH_LONG,0);
	}	
	
	public void notifyUpdateAvailable() {
		this.notifyUser(NOHEADING, BudgetBuddy.getInstance().getResources().getString(R.string.mes_info_updateavailable),Toast.LENGTH_LONG,0);
	}	
}
