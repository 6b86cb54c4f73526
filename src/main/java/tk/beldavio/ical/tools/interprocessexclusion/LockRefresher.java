/*
 * Keeps a lock from going stale by querying it again every 15 seconds on a background thread, half
 * of LockProvider's 30-second takeover age. Once cancelled, the thread deletes the lock.
 */
package tk.beldavio.ical.tools.interprocessexclusion;

import android.content.Context;

public class LockRefresher {
	private boolean cancelled;
	private Thread thread;

	public LockRefresher(final Context context, final String lockerName, final String lockerId, final long calendarId) {
		thread = new Thread() {
			@Override public void run() {
				while (!cancelled) {
					try {
						Thread.sleep(15000);
					} catch (InterruptedException interrupted) {
						// An interrupt from cancel ends the loop at once, so the unlock below runs
						// without waiting out the sleep.
						break;
					}
					LockProvider.queryLock(context, lockerName, lockerId, calendarId);
				}
				LockProvider.unlock(context, calendarId);
			}

		};
		thread.start();
	}

	public void cancel() {
		cancelled = true;
		thread.interrupt();
	}

}
