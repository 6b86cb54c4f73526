/*
 * Blocks the calling thread until it owns the per-calendar lock kept by LockProvider, then returns
 * a LockRefresher that keeps renewing that lock. Each of the three acquire methods makes a fresh
 * locker id from System.nanoTime() and asks LockProvider.queryLock to take or renew the lock. It
 * asks again every 3 seconds until the owner id that comes back equals its own. The methods differ
 * only in how they report the current owner while waiting, and in how a cancel is noticed. All
 * three are synchronized on the class, so only one caller in a process waits at a time.
 */
package tk.beldavio.ical.tools.interprocessexclusion;

import android.content.Context;
import android.text.TextUtils;

import lombok.SneakyThrows;

import app.resources.ResourceIds;

import app.calendar.task.DialogTask;

import tk.beldavio.ical.exceptions.ProcessingCancelledException;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.CountingProcessListener;

import app.signal.SignalBroadcaster;

public abstract class LockHelper {

	/**
	 * Builds the text shown while waiting: the owner's name put into the lockHeldBy resource, or
	 * the lockHeldByUnknown resource when the name is null or empty.
	 */
	public static String lockOwnerMessage(final LockProvider.LockInfo lockInfo, Context context) {
		String lockOwnerMessage;
		String lockerName = lockInfo.getLockerName();
		if (!TextUtils.isEmpty(lockerName)) {
			lockOwnerMessage = context.getString(ResourceIds.lockHeldBy, lockerName);
		} else {
			lockOwnerMessage = context.getString(ResourceIds.lockHeldByUnknown);
		}
		return lockOwnerMessage;
	}

	public synchronized static LockRefresher acquireLock(final String lockerName, final Context context,
			AndroidCalendar destinationCalendar,
			final DialogTask task) throws ProcessingCancelledException {
		// The id only has to differ from other lockers' ids, because comparing it with the owner
		// id read back from the lock file is how a caller learns that it won.
		final String lockerId = Long.toString(System.nanoTime());
		final long calendarId = destinationCalendar.getId();

		LockProvider.LockInfo syncLockOwner;
		// Each query takes a free lock, renews the caller's own lock, takes over one older than 30
		// seconds, or returns the current owner; only in that last case does the loop wait and ask
		// again.
		do {
			syncLockOwner = LockProvider.queryLock(context, lockerName, lockerId, calendarId);
			if (!TextUtils.equals(syncLockOwner.getLockerId(), lockerId)) {
				// Cancellation is checked only while someone else holds the lock, so a free lock
				// is still taken even if the task can no longer run.
				if (!task.canRun()) {
					throw new ProcessingCancelledException();
				}
				String lockOwnerMessage = lockOwnerMessage(syncLockOwner, context);
				task.showLoadingMessage(lockOwnerMessage);
				try {
					// Interruptions are swallowed, so the wait simply goes on to the next query.
					Thread.sleep(3000);
				} catch (Exception e) {
				}
			}
		}
		while (!TextUtils.equals(syncLockOwner.getLockerId(), lockerId));
		// The refresher must be cancelled once the work is done; its thread then deletes the lock
		// file.
		return new LockRefresher(context, lockerName, lockerId, calendarId);
	}

	@SneakyThrows
	public synchronized static LockRefresher acquireLockWithListener(final String lockerName, final Context context,
			AndroidCalendar destinationCalendar,
			final CountingProcessListener listener) {
		final String lockerId = Long.toString(System.nanoTime());
		final long calendarId = destinationCalendar.getId();

		LockProvider.LockInfo syncLockOwner;
		do {
			syncLockOwner = LockProvider.queryLock(context, lockerName, lockerId, calendarId);
			if (!TextUtils.equals(syncLockOwner.getLockerId(), lockerId)) {
				// A null listener means the method waits silently and cannot be cancelled.
				if (listener != null) {
					if (listener.shouldCancel()) {
						throw new ProcessingCancelledException();
					}
					listener.onFinish(LockHelper.lockOwnerMessage(syncLockOwner, context), false, false);
				}
				try {
					Thread.sleep(3000);
				} catch (Exception e) {
				}
			}
		}
		while (!TextUtils.equals(syncLockOwner.getLockerId(), lockerId));
		return new LockRefresher(context, lockerName, lockerId, calendarId);
	}

	public synchronized static LockRefresher acquireLockWithCallback(final String lockerName, final Context context,
			AndroidCalendar destinationCalendar,
			final SignalBroadcaster callback) {
		final String lockerId = Long.toString(System.nanoTime());
		final long calendarId = destinationCalendar.getId();

		LockProvider.LockInfo syncLockOwner;
		do {
			syncLockOwner = LockProvider.queryLock(context, lockerName, lockerId, calendarId);
			if (!TextUtils.equals(syncLockOwner.getLockerId(), lockerId)) {
				// The callback gets the owner message on every 3-second retry, and there is no
				// cancel check, so this method waits until the lock is free or older than 30
				// seconds.
				callback.failWithMessage(lockOwnerMessage(syncLockOwner, context));
				try {
					Thread.sleep(3000);
				} catch (Exception e) {
				}
			}
		}
		while (!TextUtils.equals(syncLockOwner.getLockerId(), lockerId));
		return new LockRefresher(context, lockerName, lockerId, calendarId);
	}
}
