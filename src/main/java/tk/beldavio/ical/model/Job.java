/*
 * Holds the record of one schedule run: its times, report text, failed and success counts, and an
 * error message. fillFromCursor reads a row by column position, and toContentValues writes named
 * columns for storage. Status and status color are derived the same way. A non-empty error message
 * means failed, otherwise any failed item means some errors, otherwise success. The Exception
 * object and hasProcessResults are transient, so only the error message string survives
 * serialization or storage.
 */
package tk.beldavio.ical.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;

import app.resources.DimenIds;
import tk.beldavio.ical.exceptions.ExceptionToString;

public class Job implements Serializable {

	public enum STATUS {
		SUCCESS, FAILED, SOME_ERRORS
	}

	private static final long serialVersionUID = 1L;

	private long id;

	private long scheduleId;

	private long startedAt;

	private long finishedAt;

	private String report;

	private String exceptionString;

	private transient Exception exception;

	private int failed;

	private int success;

	private transient boolean hasProcessResults;

	/**
	 * The cursor must supply id, schedule id, start, finish, report, exception message, failed and
	 * success, in that order.
	 */
	public void fillFromCursor(Cursor cursor) {
		setId(cursor.getLong(0));

		setScheduleId(cursor.getLong(1));
		setStartedAt(cursor.getLong(2));
		setFinishedAt(cursor.getLong(3));

		setReport(cursor.getString(4));
		// Assigned directly because setException needs a Context and an Exception to build the
		// message.
		this.exceptionString = cursor.getString(5);

		setFailed(cursor.getInt(6));
		setSuccess(cursor.getInt(7));

	}

	public Job.STATUS getStatus() {
		// An error message takes precedence over the failed count, even when failed is 0.
		if (!TextUtils.isEmpty(getExceptionString())) {
			return STATUS.FAILED;
		}

		if (getFailed() > 0) {
			return STATUS.SOME_ERRORS;
		}

		return STATUS.SUCCESS;
	}

	/**
	 * Follows the same precedence as getStatus so the color matches the status.
	 */
	public int getStatusColor() {
		if (!TextUtils.isEmpty(getExceptionString())) {
			return DimenIds.statusFailed;
		}

		if (getFailed() > 0) {
			return DimenIds.statusSomeErrors;
		}

		return DimenIds.statusSuccess;
	}

	public void setException(Context context, Exception exception) {
		this.exceptionString = ExceptionToString.getErrorMessage(exception, context);
		// Only the message string is stored by toContentValues; this object is lost on
		// serialization.
		this.exception = exception;
	}

	/**
	 * The id is not included, and "exception" receives the message string rather than the object.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();

		values.put("schedule_id", scheduleId);

		values.put("started_at", startedAt);
		values.put("finished_at", finishedAt);

		values.put("report", report);
		values.put("exception", exceptionString);

		values.put("failed", failed);
		values.put("success", success);

		return values;
	}

	public Exception getException() {
		return exception;
	}

	public String getExceptionString() {
		return exceptionString;
	}

	public int getFailed() {
		return failed;
	}

	public long getFinishedAt() {
		return finishedAt;
	}

	public long getId() {
		return id;
	}

	public String getReport() {
		return report;
	}

	public long getScheduleId() {
		return scheduleId;
	}

	public long getStartedAt() {
		return startedAt;
	}

	public int getSuccess() {
		return success;
	}

	public boolean hasProcessResults() {
		return hasProcessResults;
	}

	public void setFailed(int failed) {
		this.failed = failed;
	}

	public void setFinishedAt(long finishedAt) {
		this.finishedAt = finishedAt;
	}

	public void setHasProcessResults(boolean hasProcessResults) {
		this.hasProcessResults = hasProcessResults;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setReport(String report) {
		this.report = report;
	}

	public void setScheduleId(long scheduleId) {
		this.scheduleId = scheduleId;
	}

	public void setStartedAt(long startedAt) {
		this.startedAt = startedAt;
	}

	public void setSuccess(int success) {
		this.success = success;
	}

}
