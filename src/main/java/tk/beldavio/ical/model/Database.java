/*
 * Keeps schedules and their job history in one SQLite database, reached through a lazily built
 * singleton that owns an SQLiteOpenHelper. Each public data method is synchronized on that
 * instance, opens a readable or writable handle, runs a query or a transaction, and closes the
 * cursor and handle in a finally block, so no handle outlives a call. Schedules and jobs map to
 * rows through their own fillFromCursor and toContentValues. Jobs point at schedules only by
 * schedule_id, so deleting or creating a schedule has to clear its job rows and cached result
 * files here, and saving a job also trims old history for that schedule.
 */
package tk.beldavio.ical.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.io.IoUtils;
import crypto.EncryptionManager;
import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.processor.CountingProcessListener;

public class Database {
	private static final Logger LOGGER = LoggerFactory.getLogger("tk.beldavio.ical.model.Database");

	/**
	 * Created once in the constructor; it names the database after the app package and declares
	 * schema version 10, which decides whether onCreate or onUpgrade runs on first open.
	 */
	private SQLiteOpenHelper helper;

	private static Database db;

	/**
	 * Root directory handed to CountingProcessListener when a job's result file or a whole
	 * schedule's result directory is removed from disk.
	 */
	private File cacheDir;

	private Database(final Context c) {
		cacheDir = c.getCacheDir();
		// Schedules read and write their adapters through the shared EncryptionManager.
		EncryptionManager.getInstance(c);
		helper = new SQLiteOpenHelper(c, c.getPackageName(), null, 10) {
			@Override
			public void onCreate(final SQLiteDatabase db) {
				LOGGER.debug("Db gets created");
				// Fresh installs get the full version-10 schema directly, so every column that
				// onUpgrade adds must also appear in this statement.
				db.execSQL("create table schedule (id integer primary key, calendar_id integer, adapter text, predelete integer, type integer, reminder integer, interval integer, last_sync integer, next_sync integer, created_at integer, recurrence text, account_name text, encoding text, network_type integer, network_pinning text, tag text, backoff_count integer, destinationcalendar_id integer, generic_configuration integer, export_configuration integer, reminders text, name text);");
				db.execSQL("create table job (id integer primary key, schedule_id integer, started_at integer, finished_at integer, report text, exception text, failed integer, success integer);");

			}

			@SuppressWarnings("all")
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion,
					int newVersion) {
				// The steps are cumulative, not exclusive: an upgrade from version 4 runs the
				// blocks for 4, 5, below 8, below 9 and below 10, adding nine columns in order.
				if (oldVersion == 1) {
					db.execSQL("alter table schedule add column recurrence text;");
				}
				if (oldVersion <= 2) {
					db.execSQL("alter table schedule add column account_name text;");
				}

				if (oldVersion <= 3) {
					db.execSQL("alter table schedule add column encoding text;");
				}

				if (oldVersion <= 4) {
					db.execSQL("alter table schedule add column network_type integer;");
					db.execSQL("alter table schedule add column network_pinning text;");
					db.execSQL("alter table schedule add column tag text;");
					db.execSQL("alter table schedule add column backoff_count integer;");
				}

				if (oldVersion <= 5) {
					db.execSQL("alter table schedule add column destinationcalendar_id integer;");
				}

				// Written as a range rather than an equality, so databases at versions 6 and 7
				// also gain this column.
				if (oldVersion < 8) {
					db.execSQL("alter table schedule add column generic_configuration integer;");
				}

				if (oldVersion < 9) {
					db.execSQL("alter table schedule add column export_configuration integer;");
				}

				if (oldVersion < 10) {
					db.execSQL("alter table schedule add column reminders text;");
					db.execSQL("alter table schedule add column name text;");
				}

				// Version 0 is treated as unusable: after the alters above, both tables are
				// dropped and rebuilt by onCreate, losing all schedules and jobs.
				if (oldVersion == 0) {
					LOGGER.debug("DB gets dropped!!!");
					db.execSQL("drop table if exists schedule;");
					db.execSQL("drop table if exists job;");
					onCreate(db);
				} else {
					LOGGER.info("Upgrading database from: {} to: {}", oldVersion,
							newVersion);
				}
			}
		};
	}

	/**
	 * Creates the instance lazily without a lock; the Context of the first caller is the one kept,
	 * and later Context arguments are ignored.
	 */
	public static Database getInstance(Context c) {
		if (Database.db == null) {
			Database.db = new Database(c);
		}

		return Database.db;
	}

	public void deleteSchedule(Schedule schedule) {
		deleteSchedule(schedule.getId());
	}

	/**
	 * Returns every job of the schedule, newest finished_at first. Rows that fail to parse are
	 * logged and left out, and an unknown schedule id gives an empty list.
	 */
	public synchronized List<Job> getJobs(final long scheduleId) {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.query("job", null, "schedule_id=?",
					new String[] { Long.toString(scheduleId) }, null, null,
					"finished_at desc");

			final List<Job> jobs = new ArrayList<Job>(cursor.getCount());

			while (cursor.moveToNext()) {
				try {
					Job s = new Job();
					s.fillFromCursor(cursor);
					jobs.add(s);
				} catch (final Exception e) {
					LOGGER.error("Could not parse schedule.", e);
					continue;
				}
			}

			return jobs;
		} finally {
			IoUtils.closeQuietly(cursor);
			IoUtils.closeQuietly(db);
		}
	}

	/**
	 * Runs the same query as getJobs, capped at one row, so the result is the job with the latest
	 * finished_at, or null when the schedule has none.
	 */
	public synchronized Job getLastJob(final long scheduleId) {

		Cursor cursor = null;
		SQLiteDatabase db = null;
		Job schedule = null;

		try {
			db = helper.getReadableDatabase();
			cursor = db.query("job", null, "schedule_id=?",
					new String[] { Long.toString(scheduleId) }, null, null,
					"finished_at desc", "1");

			while (cursor.moveToNext()) {
				try {
					Job s = new Job();
					schedule = s;
					s.fillFromCursor(cursor);
					break;
				} catch (final Exception e) {
					LOGGER.error("Could not parse schedule.", e);
					continue;
				}
			}

			return schedule;
		} finally {
			IoUtils.closeQuietly(cursor);
			IoUtils.closeQuietly(db);
		}
	}

	public synchronized Schedule getSchedule(long scheduleId) throws EncryptionMasterPasswordException {
		return getSchedule(scheduleId, true);
	}

	/**
	 * Finds the first schedule whose account_name equals the argument exactly and loads it without
	 * metadata; returns null if none matches.
	 */
	public synchronized Schedule getScheduleByAccountName(String accountName) {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		Schedule schedule = null;

		try {
			db = helper.getReadableDatabase();
			cursor = db.query("schedule", null, "account_name=?",
					new String[] { accountName }, null, null, null);

			while (cursor.moveToNext()) {
				try {
					Schedule s = new Schedule();
					schedule = s;
					s.fillFromCursor(cursor, false);
					break;
				} catch (final Exception e) {
					LOGGER.error("Could not parse schedule.", e);
					continue;
				}
			}

			return schedule;
		} finally {
			IoUtils.closeQuietly(cursor);
			IoUtils.closeQuietly(db);
		}
	}

	/**
	 * Here account_name is stored as accountName@domain, so ("a", "b") looks up "a@b". The first
	 * match is returned without metadata, or null if nothing matches.
	 */
	public synchronized Schedule getScheduleByCalendarUri(String accountName, String domain) {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		Schedule schedule = null;

		try {
			db = helper.getReadableDatabase();
			cursor = db.query("schedule", null, "account_name=?",
					new String[] { accountName + "@" + domain }, null, null, null);

			while (cursor.moveToNext()) {
				try {
					Schedule s = new Schedule();
					schedule = s;
					s.fillFromCursor(cursor, false);
					break;
				} catch (final Exception e) {
					LOGGER.error("Could not parse schedule.", e);
				}
			}

			return schedule;
		} finally {
			IoUtils.closeQuietly(cursor);
			IoUtils.closeQuietly(db);
		}
	}

	/**
	 * Collects schedules of each given type in argument order, each group newest created_at first
	 * and always without metadata. A type whose query throws is logged and skipped, and calling
	 * with no types gives an empty list.
	 */
	public synchronized List<Schedule> getSchedules(Schedule.TYPE... types) {
		List<Schedule> foundSchedules = new LinkedList<Schedule>();

		for (Schedule.TYPE t : types) {
			try {
				List<Schedule> schedules = getSchedules(t, false);

				if (schedules != null) {
					foundSchedules.addAll(schedules);
				}
			} catch (Exception e) {
				LOGGER.error("Adapter parser exception should not be thrown.", e);
			}
		}

		return foundSchedules;
	}

	/**
	 * Inserts when the id is 0 and writes the generated id back into the job, otherwise updates
	 * that row. The history trim below runs in the same transaction, so a failure applies neither
	 * the save nor the row deletions.
	 */
	public synchronized Job saveJob(Job job) {

		SQLiteDatabase db = null;
		Cursor cursor = null;
		LinkedList<Long> jobIdsToRemove = null;
		try {
			db = helper.getWritableDatabase();
			db.beginTransaction();

			if (job.getId() == 0) {

				final long id = db.insert("job", null, job.toContentValues());
				job.setId(id);
			} else {
				db.update("job", job.toContentValues(), "id=?",
						new String[] { Long.toString(job.getId()) });

			}

			// Once more than MAX_JOBS jobs exist, delete the oldest ones until LEAVE_JOBS remain
			final int MAX_JOBS = 100;
			final int LEAVE_JOBS = 40;

			try {
				// Sorted oldest first, so the loop below picks the oldest rows for removal.
				cursor = db.query("job", new String[] { "id" }, "schedule_id=?",
						new String[] { Long.toString( job.getScheduleId() ) }, null, null, "finished_at asc");

				final int count = cursor.getCount();

				if (count > MAX_JOBS) {
					jobIdsToRemove = new LinkedList<Long>();
					LOGGER.info("Job max count: {}, current count: {}, reduce to: {}", new Object[] {MAX_JOBS, count, LEAVE_JOBS});
					int jobCount = count;
					
					// Worked example: with 101 jobs, jobCount runs from 101 down to 40, collecting
					// 61 ids and leaving the 40 newest. With exactly 100 jobs, nothing is removed.
					while (cursor.moveToNext() && jobCount > LEAVE_JOBS) {
						jobCount--;
						jobIdsToRemove.add(cursor.getLong(0));
					}
				}

			} finally {
				cursor.close();
			}
			
			if (jobIdsToRemove != null) {
				for (long jobId : jobIdsToRemove) {
					// Each removed job's cached result file is deleted along with its row, keyed
					// by schedule id and job id.
					CountingProcessListener.deleteResultFile(cacheDir,
							job.getScheduleId(), jobId);
					db.delete("job", "id=?",
							new String[] { Long.toString(jobId) });
				}
			}

			db.setTransactionSuccessful();
		} finally {
			if (db != null) {
				db.endTransaction();
			}

			IoUtils.closeQuietly(db);
		}

		return job;
	}

	/**
	 * Uses the same insert-or-update rule as saveJob, keyed on id 0, and returns the same object
	 * with its id set after an insert.
	 */
	public synchronized Schedule saveSchedule(Schedule schedule)
			throws EncryptionMasterPasswordException {

		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			db.beginTransaction();

			if (schedule.getId() == 0) {

				final long id = db.insert("schedule", null,
						schedule.toContentValues());
				schedule.setId(id);
				// Clears any job rows already carrying the new id, so the new schedule starts with
				// an empty history even if that id was used before.
				int deletedRows = db.delete("job", "schedule_id=?",
						new String[] { Long.toString(id) });
				LOGGER.info("Deleted jobs, after schedule createion: {}",
						deletedRows);
			} else {
				db.update("schedule", schedule.toContentValues(),
						"id=?", new String[] { Long.toString(schedule.getId()) });
			}

			db.setTransactionSuccessful();
		} finally {
			if (db != null) {
				db.endTransaction();
			}

			IoUtils.closeQuietly(db);
		}

		return schedule; 
	}
	
	/**
	 * Overwrites only generic_configuration of one schedule and leaves its other columns as
	 * stored.
	 */
	public synchronized void updateScheduleGenericConfiguration(long scheduleId, int genericConfiguration) {
		ContentValues values = new ContentValues();
		values.put("generic_configuration", genericConfiguration);
		
		updateScheduleValues(scheduleId, values);
	}
	
	public synchronized void updateScheduleLastSync(long scheduleId, long lastSync) {
		ContentValues values = new ContentValues();
		values.put("last_sync", lastSync);
		
		updateScheduleValues(scheduleId, values);
	}
	
	/**
	 * Applies whatever columns the caller put into values to the row with this id; an unknown id
	 * updates nothing and raises no error.
	 */
	public synchronized void updateScheduleValues(long scheduleId,
			ContentValues values) {
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			db.beginTransaction();
			db.update("schedule", values, "id=?",
					new String[] { Long.toString(scheduleId) });
			db.setTransactionSuccessful();
		} finally {
			if (db != null) {
				db.endTransaction();
			}

			IoUtils.closeQuietly(db);
		}
	}
	
	/**
	 * Matches on the enum ordinal stored in the type column, so reordering the Schedule.TYPE
	 * constants would change which rows match.
	 */
	public synchronized void updateSchedulesGenericConfiguration(Schedule.TYPE scheduleType, int genericConfiguration) {
		ContentValues values = new ContentValues();
		values.put("generic_configuration", genericConfiguration);
		
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			db.beginTransaction();
			db.update("schedule", values, "type=?",
					new String[] { Integer.toString(scheduleType.ordinal()) });
			db.setTransactionSuccessful();
		} finally {
			if (db != null) {
				db.endTransaction();
			}

			IoUtils.closeQuietly(db);
		}
	}

	/**
	 * Removes the schedule row and all its job rows in one transaction. It also deletes the
	 * schedule's cached result directory on disk, which the transaction cannot roll back.
	 */
	public synchronized void deleteSchedule(long id) {
		SQLiteDatabase db = null;
		try {

			db = helper.getWritableDatabase();
			db.beginTransaction();
			final int scheduleCount = db.delete("schedule", "id=?",
					new String[] { Long.toString(id) });
			final int jobCount = db.delete("job", "schedule_id=?",
					new String[] { Long.toString(id) });
			CountingProcessListener.deleteResultDirectory(cacheDir, id);

			db.setTransactionSuccessful();
			LOGGER.debug("Deleted {} schedules and {} jobs.", scheduleCount,
					jobCount);
		} finally {
			if (db != null) {
				db.endTransaction();
			}

			IoUtils.closeQuietly(db);
		}
	}

	@SneakyThrows
	public synchronized Schedule getSchedule(long id, boolean fillMetaData) {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		Schedule theSchedule = null;
		try {
			db = helper.getReadableDatabase();

			cursor = db
					.query("schedule", null, "id=?",
							new String[] { Long.toString(id) }, null, null,
							null);

			if (cursor.moveToNext()) {
				theSchedule = new Schedule();
				theSchedule.fillFromCursor(cursor, fillMetaData);
			}

			return theSchedule;

		} finally {
			IoUtils.closeQuietly(cursor);
			IoUtils.closeQuietly(db);
		}
	}

	@SneakyThrows
	public synchronized List<Schedule> getSchedules(Schedule.TYPE scheduleType,
			boolean loadMetaData) {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = helper.getReadableDatabase();

			// A null type selects every schedule; otherwise rows are filtered by the type ordinal.
			// Both cases sort newest created_at first.
			cursor = scheduleType == null ? db.query("schedule", null, null,
					null, null, null, "created_at desc") : db.query("schedule",
					null, "type=?", new String[] { Integer
							.toString(scheduleType.ordinal()) }, null, null,
					"created_at desc");

			final List<Schedule> schedules = new ArrayList<Schedule>(cursor
					.getCount());

			while (cursor.moveToNext()) {
				try {
					Schedule s = new Schedule();
					s.fillFromCursor(cursor, loadMetaData);
					schedules.add(s);
				} catch (final EncryptionMasterPasswordException e) {
					throw e;
				} catch (final Exception e) {
					LOGGER.error("Could not parse schedule.", e);
				}
			}

			return schedules;
		} finally {
			IoUtils.closeQuietly(cursor);
			IoUtils.closeQuietly(db);
		}
	}

	/**
	 * userName is passed as the domain part, so the row matched is the one whose account_name is
	 * accountName@userName; nothing happens when no schedule matches.
	 */
	public synchronized void deleteSchedule(final String accountName, String userName) {
		Schedule schedule = getScheduleByCalendarUri(accountName, userName);

		if (schedule != null) {
			deleteSchedule(schedule);

		}
	}

}
