/*
 * Static helpers that log the start, finish and failure of a process run on a calendar, each with
 * the milliseconds elapsed since the latest logStart. When a Success is given, its description is
 * added to the log line.
 */
package tk.beldavio.ical.processor;

import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.Success;

public abstract class ProcessLogger {
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.processor.ProcessLogger");
    /**
     * A single value shared by every caller, set only by logStart. Each elapsed time is measured
     * from the most recent call.
     */
    private static long startTime = 0;

    public static enum PROCESSTYPE {
        IMPORT,
        EXPORT,
        DELETE,
        IMPORT_SCHEDULE,
        EXPORT_SCHEDULE,
        PURGE,
        ARCHIVE_DELETE
    }

    /**
     * The calendar and adapter are logged on one error line and the exception's stack trace on a
     * second line.
     */
    public static void logFailure(
            final PROCESSTYPE processtype, final BasicInputAdapter adapter,
            final Exception exception, final Success importSuccess,
            final long calendarId
    ) {
        final String preresult;

        if (importSuccess != null)
            preresult = " Preresult: [" + importSuccess.describe() + "]";
        else
            preresult = "";

        log.error("Failed [{}] on calendar: [{}] with adapter: [{}] failed.{} Time: {}ms",
                new Object[]{processtype, calendarId, adapter, preresult, (System.currentTimeMillis() - startTime)});

        log.error("Cause:", exception);
    }

    /**
     * Logged at info level. The line has the same shape as a failure line, with "Result" in place
     * of "Preresult".
     */
    public static void logFinished(PROCESSTYPE processtype, BasicInputAdapter adapter, long id, Success importSuccess) {
        final String preresult;

        if (importSuccess != null)
            preresult = " Result: [" + importSuccess.describe() + "]";
        else
            preresult = "";

        log.info("Finished [{}] on calendar: [{}] with adapter: [{}] finished.{} Time: {}ms",
                new Object[]{processtype, id, adapter, preresult, (System.currentTimeMillis() - startTime)});
    }

    /**
     * Resets the shared start time. currentCalendar must not be null because its fields are read
     * directly.
     */
    public static void logStart(PROCESSTYPE logReportType, BasicInputAdapter inputAdapter, AndroidCalendar currentCalendar) {
        startTime = System.currentTimeMillis();

        log.info("Starting [{}] on calendar: [{}/{}/{}/{}] with adapter: [{}]",
                new Object[]{logReportType, currentCalendar.getId(), currentCalendar.getDisplayName(), currentCalendar.getName(), currentCalendar.getAccountType(), inputAdapter}
        );
    }
}
