/*
 * Base for the per-calendar CalDAV sync strategies. Subclasses implement sync and combine the
 * protected helpers. hasRemoteChanges decides whether an import is needed, and hasFailures decides
 * whether the CTag may be stored and export may continue. storeCtagAndSyncToken saves the server
 * state, and deleteLocalEventsMissingOnServer removes flagged local events. All helpers share the
 * session's listeners, the provider and the account settings passed in at construction.
 */
package app.sync.handler

import android.content.ContentValues
import android.text.TextUtils
import app.provider.proxy.BaseProvider
import app.support.CursorReader
import de.ralrenor.sardine.model.caldav.CalDavCalendar
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import query.QueryBuilder
import tk.beldavio.ical.model.Schedule
import tk.beldavio.ical.model.SyncAccountSettings
import tk.beldavio.ical.model.caldav.CalDavCalendarWrapper
import tk.beldavio.ical.model.caldav.CalendarInfo
import tk.beldavio.ical.model.models.AndroidCalendar
import tk.beldavio.ical.model.models.Event
import tk.beldavio.ical.processor.CountingProcessListener
import tk.beldavio.ical.processor.ProcessListener
import tk.beldavio.ical.sync.ErrorCollector
import tk.beldavio.ical.sync.SyncSession
import tk.beldavio.ical.tools.Success

abstract class BaseSyncHandler(
    val syncUtils: SyncSession,
    private val resolver: BaseProvider,
    val settings: SyncAccountSettings

) {

    companion object {
        /**
         * A single logger under a fixed name, shared by every subclass through the companion, so
         * output from all handlers appears under one category.
         */
        val logger: Logger = LoggerFactory.getLogger("tk.beldavio.ical.sync.handler.ImportExportHandler")
    }


    @Throws(Exception::class)
    abstract fun sync(calendar: AndroidCalendar,
                      caldavCalendar: CalDavCalendarWrapper,
                      calendarInfo: CalendarInfo,
                      schedule: Schedule,
                      errorCollector: ErrorCollector
    )

    /**
     * Deletes this calendar's events whose SYNC_NOTDELETETAG is "delete", then reports the
     * deletions to both the active and the main listener.
     */
    protected fun deleteLocalEventsMissingOnServer(
        schedule: Schedule,
        calendar: AndroidCalendar
    ) {

        // The same query is used for reading and deleting, so the reported rows are chosen by the
        // same filter as the deleted ones.
        val deletedEventsQuery = QueryBuilder(Event.CONTENT_URI)
                .where(Event.SYNC_NOTDELETETAG, "delete")
                .andEquals(Event.CALENDAR_ID, calendar.id)
                .build()

        //
        // Read back the events before deleting them, so they can be
        // reported to the listeners.
        //

        val resultsToDelete: List<ContentValues> = if (schedule.isSaveResultOverViewEnabled) {
            // A null result from readAllRows becomes an empty list. When the overview is disabled,
            // nothing is read and only an aggregate report is sent.
            @Suppress("UNCHECKED_CAST")
            (CursorReader.readAllRows(resolver, deletedEventsQuery) as List<ContentValues>?) ?: mutableListOf()
        } else {
            mutableListOf()
        }

        val deleted = deletedEventsQuery.delete(resolver)

        if (deleted > 0) {
            logger.info("{} events deleted locally because not existant on server.", deleted)
        }

        // Each row that was read produces one DELETE/SUCCESS report with a count of 1 and the
        // row's values.
        for (event in resultsToDelete) {
            val eventId = event.getAsLong(Event._ID)
            syncUtils.importUtils.activeListener.onEventResult(
                    ProcessListener.OPERATION.DELETE,
                    ProcessListener.STATE.SUCCESS,
                    eventId,
                    null,
                    event,
                    1,
                    null
            )
            syncUtils.importUtils.mainListener.onEventResult(
                    ProcessListener.OPERATION.DELETE,
                    ProcessListener.STATE.SUCCESS,
                    eventId,
                    null,
                    event,
                    1,
                    null
            )
        }

        // Rows that were deleted but not read are reported together, with id 0 and the difference
        // as the count. For example, with the overview off and 7 rows deleted, one report with
        // count 7 is sent. With 5 rows read and 5 deleted, none is sent.
        if (resultsToDelete.size < deleted) {
            syncUtils.importUtils.activeListener.onEventResult(
                    ProcessListener.OPERATION.DELETE,
                    ProcessListener.STATE.SUCCESS,
                    0,
                    null,
                    null,
                    deleted - resultsToDelete.size,
                    null
            )

            syncUtils.importUtils.mainListener.onEventResult(
                    ProcessListener.OPERATION.DELETE,
                    ProcessListener.STATE.SUCCESS,
                    0,
                    null,
                    null,
                    deleted - resultsToDelete.size,
                    null
            )
        }
    }


    protected fun hasFailures(
        success: Success
    ): Boolean {
        // FAILED and QUITE_FAILED both count as failures; one event in either state is enough.
        return success.countByState(ProcessListener.STATE.FAILED) > 0 || success.countByState(ProcessListener.STATE.QUITE_FAILED) > 0
    }


    protected fun logResult(tag: String, listener: CountingProcessListener) {
        val success = listener.success
        // Runs that processed no events produce no log line.
        if (success.hasEventsProcessed()) {
            logger.info("Server {} finished: {}", tag, success.describe())
        }
    }

    protected fun hasRemoteChanges(
        localCalendar: AndroidCalendar,
        remoteCalendar: CalDavCalendar
    ): Boolean {
        logger.info("CTag local: [" + localCalendar.ctag + "], remote: [" + remoteCalendar.getcTag() + "], forgetCTag: [" + settings.forgetCTag + "]")

        // Returns true when the remote CTag is null or empty, when forgetCTag is set, or when the
        // two tags differ. Equal, non-empty tags with forgetCTag off return false, and the caller
        // then skips the import.
        return TextUtils.isEmpty(remoteCalendar.getcTag()) || settings.forgetCTag ||
                !TextUtils.equals(remoteCalendar.getcTag(), localCalendar.ctag)
    }


    /**
     * Stores the CTag of the calendar and, when no sync range is set, its sync token.
     */
    protected fun storeCtagAndSyncToken(
        davCalendar: CalDavCalendar,
        localCalendar: AndroidCalendar
    ) {

        if (TextUtils.isEmpty(davCalendar.getcTag())) {
            // Server did not provide a CTag, nothing to store
            return
        }

        val syncRange = settings.syncRange

        val values = ContentValues()

        values.put(AndroidCalendar.CTAG, davCalendar.getcTag())
        // The sync token is written only when no sync range is set. With a range, the column is
        // written as null, which clears any token stored earlier.
        values.put(AndroidCalendar.SYNC_TOKEN, if (syncRange == null) { davCalendar.getSyncToken() } else { null })


        // The in-memory calendar is updated too, so later CTag comparisons during this run see the
        // new server values.
        localCalendar.syncToken = davCalendar.getSyncToken()
        localCalendar.ctag = davCalendar.getcTag()

        // Only the row whose _ID matches this calendar is updated.
        resolver.update(AndroidCalendar.CONTENT_URI, values, AndroidCalendar._ID + " = ?", arrayOf(localCalendar.idAsString))

        if (syncRange == null) {
            logger.info("CTag changed to: [" + localCalendar.ctag + "], sync token changed to: [" + davCalendar.getSyncToken() + "]")
        } else {
            logger.info("CTag changed to: [" + localCalendar.ctag + "], sync token was cleared, sync range: [" + syncRange.daysBack + "," + syncRange.daysFuture + "]")
        }

    }
}
