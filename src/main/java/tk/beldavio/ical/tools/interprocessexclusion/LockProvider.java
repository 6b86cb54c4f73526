/*
 * A ContentProvider that acts as a cross-process mutex per calendar, keeping one small text file
 * per calendar id in a cache subfolder. query is the lock-or-renew call. It reads the existing
 * file and writes the caller's record unless a different locker holds it with a timestamp younger
 * than 30 seconds, then returns the winner as a one-row cursor. delete removes the file to release
 * the lock. The static methods queryLock, unlock and buildLockUri are the client side and reach
 * the provider through the ContentResolver; insert, update and getType do nothing.
 */
package tk.beldavio.ical.tools.interprocessexclusion;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import app.io.IoUtils;

public class LockProvider extends ContentProvider {

	private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.tools.interprocessexclusion."
			+ LockProvider.class.getSimpleName());

	private File lockFolder;

	/**
	 * One lock record: the holder's name and id, the calendar, and the time it was last written in
	 * milliseconds.
	 */
	public static class LockInfo {
		private String lockerName;
		private String lockerId;
		private long calendarId;
		private long lockedAt;

		public LockInfo(String lockerName, String lockerId, long calendarId, long lockedAt) {
			super();
			this.lockerName = lockerName;
			this.lockerId = lockerId;
			this.calendarId = calendarId;
			this.lockedAt = lockedAt;
		}

		/**
		 * Reads one line of the form name:id:timestamp, so "Sync:123:5000" gives name Sync, id 123
		 * and lockedAt 5000; the calendar id comes from the file name. A missing line, a missing
		 * field or a non-numeric timestamp ends in a RuntimeException, which readLockFile treats
		 * as no lock.
		 */
		public static LockInfo parse(long calendarId, BufferedReader reader) throws IOException {
			String line = reader.readLine();
			String[] elements = line.split(":");
			return new LockInfo(elements[0], elements[1], calendarId, Long.parseLong(elements[2]));
		}

		/**
		 * These static accessors give the provider the fields that have no public getter.
		 */
		static long calendarIdOf(LockInfo lockInfo) {
			return lockInfo.calendarId;
		}

		static long lockedAtOf(LockInfo lockInfo) {
			return lockInfo.lockedAt;
		}

		static String lockerIdOf(LockInfo lockInfo) {
			return lockInfo.lockerId;
		}

		static String lockerNameOf(LockInfo lockInfo) {
			return lockInfo.lockerName;
		}

		public String getLockerId() {
			return lockerId;
		}

		public String getLockerName() {
			return lockerName;
		}

		/**
		 * Writes the same name:id:timestamp line that parse reads back; the calendar id is left
		 * out because it is already in the file name.
		 */
		public void writeTo(Writer writer) throws IOException {
			writer.write(lockerName + ":" + lockerId + ":" + lockedAt);
		}

		@Override
		public String toString() {
			return "LockInfo{" +
					"lockerName='" + lockerName + '\'' +
					", lockerId='" + lockerId + '\'' +
					", calendarId=" + calendarId +
					", lockedAt=" + lockedAt +
					'}';
		}

	}

	/**
	 * Releases the calendar's lock by removing its file, whoever wrote it. It returns 1 if a file
	 * was deleted and 0 otherwise, including when no lock existed.
	 */
	@Override public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		long calendarId = Long.parseLong(uri.getLastPathSegment());
		if (lockFile(calendarId).delete()) {
			log.debug("Deleting lock for calendar: {}", calendarId);
			return 1;
		} else {
			log.debug("Deleting lock for calendar: {} failed", calendarId);
			return 0;
		}
	}

	@Override public String getType(Uri uri) {
		return null;
	}

	@Override public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override public boolean onCreate() {
		return true;
	}

	/**
	 * selectionArgs must hold the locker name and then the id, and the last URI segment must be
	 * the numeric calendar id. The whole read-check-write runs under this instance's monitor,
	 * which it shares with delete.
	 */
	@Override public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String lockerName = selectionArgs[0];
		String lockerId = selectionArgs[1];
		final long calendarId = Long.parseLong(uri.getLastPathSegment());

		// The candidate is stamped with the current time, so a successful lock or renewal restarts
		// the 30-second staleness clock.
		LockInfo result = new LockInfo(lockerName, lockerId, calendarId, System.currentTimeMillis());
		try {
			result = lock(result);
		} catch (Exception exception){
			log.error("Locking failed…", exception);
		}

		// Column order matters: queryLock reads the name, id and lockedAt at indexes 0, 1 and 3.
		String[] columnNames = new String[] {"lockerName", "lockerId", "calendarId", "lockedAt"};

		MatrixCursor mc = new MatrixCursor(columnNames);
		MatrixCursor.RowBuilder builder = mc.newRow();
		builder.add(LockInfo.lockerNameOf(result)).add(LockInfo.lockerIdOf(result)).add(LockInfo.calendarIdOf(result)).add(
				LockInfo.lockedAtOf(result));
		return mc;
	}

	@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	private File lockFile(long calendarId) {
		return new File(getLockFolder(), calendarId + ".lock");
	}

	/**
	 * The folder is created lazily under the app's cache directory. The result of mkdir is
	 * ignored; it is false when the folder already exists.
	 */
	private File getLockFolder() {
		if (lockFolder == null) {
			lockFolder = new File(getContext().getCacheDir(), "lockerfolder");
			lockFolder.mkdir();
		}
		return lockFolder;
	}

	/**
	 * A missing or unreadable file, a matching locker id, or a record older than 30 seconds leads
	 * to the caller's record being written and returned. Otherwise the stored record is returned
	 * unchanged.
	 */
	private LockInfo lock(LockInfo details) throws IOException {
		final File lockFile = lockFile(LockInfo.calendarIdOf(details));
		LockInfo result = readLockFile(lockFile, LockInfo.calendarIdOf(details));

		LockInfo resultInfo;

		if (result == null) {
			log.debug("Locking: {}", details);
			writeLockFile(lockFile, details);
			resultInfo = details;

		} else if (TextUtils.equals(LockInfo.lockerIdOf(result), LockInfo.lockerIdOf(details))) {
			log.debug("Relocking: {}", details);
			writeLockFile(lockFile, details);
			resultInfo = details;

		} else {
			// A lock older than 30 seconds is considered stale and gets taken over
			if (System.currentTimeMillis() - LockInfo.lockedAtOf(result) > 30000) {
				log.debug("Overlocking: {}", details);
				writeLockFile(lockFile, details);
				resultInfo = details;
			} else {
				log.debug("Already locked by: {}", result);
				resultInfo = result;
			}
		}
		return resultInfo;

	}

	/**
	 * Returns null when there is no file or its content cannot be parsed, and lock treats both
	 * like a free lock; IOExceptions from opening or reading still propagate.
	 */
	private LockInfo readLockFile(File lockFile, long calendarId) throws IOException {
		if (!lockFile.exists()) {
			return null;
		}

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(lockFile));
			return LockInfo.parse(calendarId, reader);
		} catch (RuntimeException exception) {
			log.warn("Unreadable lock file, treating as free: {}", lockFile, exception);
			return null;
		} finally {
			IoUtils.closeQuietly(reader);
		}
	}

	/**
	 * FileWriter truncates the file, so each write replaces the whole record.
	 */
	private void writeLockFile(File lockFile, LockInfo details) throws IOException {
		BufferedWriter usageWriter = null;
		try {
			usageWriter = new BufferedWriter(new FileWriter(lockFile));
			details.writeTo(usageWriter);

		} finally {
			IoUtils.closeQuietly(usageWriter);
		}
	}

	/**
	 * The client side of query takes or renews the lock and returns the resulting owner, which is
	 * the caller when its lockerId comes back. Any failure, such as a null cursor or a provider
	 * error, is logged and answered with the caller's own record, so callers go ahead as if they
	 * held the lock.
	 */
	public static LockInfo queryLock(Context context, String lockerName, String lockerId, long calendarId) {
		try {
			ContentValues values = new ContentValues();
			values.put("lockerId", lockerId);
			values.put("lockerName", lockerName);

			ContentResolver resolver = context.getContentResolver();
			Cursor c = resolver.query(
					buildLockUri(context, calendarId), null, null, new String[] {lockerName, lockerId}, null);

			try {
				c.moveToNext();
				// The calendar id is taken from the argument, not from column 2.
				return new LockInfo(c.getString(0), c.getString(1), calendarId, c.getLong(3));
			} finally {
				IoUtils.closeQuietly(c);
			}
		} catch (Exception exception) {
			log.error("Locking failed: " + lockerName + "/" + lockerId + "/" + calendarId, exception);
			return new LockInfo(lockerName, lockerId, calendarId, System.currentTimeMillis());
		}
	}

	/**
	 * Returns true if a lock file was deleted; a failure to reach the provider is logged and also
	 * reported as true.
	 */
	public static boolean unlock(Context context, long calendarId) {
		try {
			ContentResolver resolver = context.getContentResolver();
			return resolver.delete(buildLockUri(context, calendarId), null, null) > 0;
		} catch (Exception exception) {
			log.error("Unlocking failed: " + calendarId, exception);
			return true;
		}
	}

	/**
	 * The authority is the package name plus ".lockprovider", and the calendar id becomes the last
	 * path segment; for calendar 7 the URI ends in /7, and the provider reads that back with
	 * getLastPathSegment.
	 */
	public static Uri buildLockUri(Context context, long calendarId) {
		return Uri.withAppendedPath(
				Uri.parse("content://" + context.getPackageName() + ".lockprovider"),
				Long.toString(calendarId));
	}
}
