/*
 * Syncs one calendar in a single import pass followed by a single export pass. The import runs
 * only when hasRemoteChanges reports a difference, and the CTag is stored only if that import had
 * no failures. Export runs only when the import did not fail or was skipped, and only for writable
 * calendars. Deleting flagged local events additionally requires remote changes and, for writable
 * calendars, an export without failures.
 */
package app.sync.handler

import app.provider.proxy.BaseProvider
import tk.beldavio.ical.model.Schedule
import tk.beldavio.ical.model.SyncAccountSettings
import tk.beldavio.ical.model.caldav.CalDavCalendarWrapper
import tk.beldavio.ical.model.caldav.CalendarInfo
import tk.beldavio.ical.model.models.AndroidCalendar
import tk.beldavio.ical.sync.ErrorCollector
import tk.beldavio.ical.sync.SyncSession

/**
 * Executes one import and export process after the other.
 */
class SinglePassSyncHandler(
    syncUtils: SyncSession,
    resolver: BaseProvider,
    settings: SyncAccountSettings
) : BaseSyncHandler(syncUtils, resolver, settings) {

    @Throws(Exception::class)
    override fun sync(
            calendar: AndroidCalendar,
            caldav: CalDavCalendarWrapper,
            info: CalendarInfo,
            schedule: Schedule,
            collector: ErrorCollector
    ) {

        var failed: Boolean

        // Computed once and reused later, so a run without remote changes never deletes local
        // events.
        val hasChanges = hasRemoteChanges(calendar, caldav.calendar)

        if (hasChanges) {
            // Import servers events
            syncUtils.importUtils.prepareImport(
                    caldav.calendar,
                    calendar
            )
            // mergeListeners runs even if importEvents throws. prepareImport sits outside the try,
            // so a throw there skips mergeListeners.
            try {
                // The returned count is ignored; the outcome is read from activeListener instead.
                syncUtils.importUtils.importEvents(
                        caldav.calendar,
                        calendar,
                        25,
                        settings
                )
                // The listener is registered with the collector before the failure check, so
                // failures are recorded even when the export is then skipped.
                collector.setImportListener(info, syncUtils.importUtils.activeListener)
                failed = hasFailures(syncUtils.importUtils.activeListener.success)
                if (failed == false) {
                    // Persist CTag if there are no failures...
                    storeCtagAndSyncToken(caldav.calendar, calendar)
                }
                logResult("import", syncUtils.importUtils.activeListener)
            } finally {
                syncUtils.importUtils.mergeListeners()
            }
        } else {
            logger.info("No remote changes found.")
            // Skipping the import counts as success, so local changes are still uploaded.
            failed = false
        }

        if (failed == false) {
            if (info.accessMode.isCanWrite) {
                // Export local events
                syncUtils.exportUtils.uploadLocalChanges(
                        calendar,
                        caldav.calendar,
                        settings.useLegacyOrganizers
                )

                collector.setExportListener(info, syncUtils.exportUtils.activeListener)
                failed = hasFailures(syncUtils.exportUtils.activeListener.success)
                // Deletion needs both an export without failures and remote changes found at the
                // start.
                if (failed == false && hasChanges) {
                    deleteLocalEventsMissingOnServer(schedule, calendar)
                }
                logResult("export", syncUtils.exportUtils.activeListener)
            } else {
                // Calendars that are read-only upload nothing, but flagged events are still
                // deleted after remote changes.
                if (hasChanges) {
                    deleteLocalEventsMissingOnServer(schedule, calendar)
                }
            }
        } else {
            // The CTag was not stored on this path, so the local and remote tags still differ and
            // the next run imports again.
            logger.error("Import had some errors, won't export events to server.")
        }
    }

}
