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
 * Sync handler that will download one package at a time, and then ask the CalDAV server if something changed
 * again. The import is repeated as long as the server reports changes, up to a maximum iteration count.
 *
 * Afterwards local changes are uploaded, unless the last import had failures.
 */
class RepeatingSyncHandler(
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

        var failed = false

        // Prepared once for all passes, and finished at the end of sync.
        syncUtils.importUtils.prepareImport(
                caldav.calendar,
                calendar
        )

        var running = 0

        // running counts only passes that imported something. The loop ends after the first empty
        // pass or after 31 non-empty ones, so it makes at most 31 calls.
        while (running < 31) {

            val imported = syncUtils.importUtils.importEvents(
                    caldav.calendar,
                    calendar,
                    25,
                    settings
            )

            collector.setImportListener(info, syncUtils.importUtils.activeListener)
            val listener = syncUtils.importUtils.activeListener
            // Only the latest pass decides failed. A failed pass followed by a clean one leaves it
            // false.
            failed = hasFailures(listener.success)
            if (failed == false) {
                // Persist CTag if there are no failures...
                storeCtagAndSyncToken(caldav.calendar, calendar)
            }

            // This sits before the zero check, so the calendar is refreshed after the final empty
            // pass as well.
            syncUtils.sardine.getCalendarInfo(caldav.calendar)

            if (imported == 0) {
                break
            }

            logger.info(
                    "Repeating [{}], got {} changes\u2026",
                    ++running,
                    imported
            )
        }

        if (failed == false) {
            if (info.accessMode.isCanWrite) {
                // Export local events
                val exported = syncUtils.exportUtils.uploadLocalChanges(
                        calendar,
                        caldav.calendar,
                        settings.useLegacyOrganizers
                )

                collector.setExportListener(info, syncUtils.exportUtils.activeListener)
                failed = hasFailures(syncUtils.exportUtils.activeListener.success)
                if (failed == false) {
                    // Unlike the single-pass handler, deletion here does not depend on whether the
                    // server reported changes.
                    deleteLocalEventsMissingOnServer(schedule, calendar)
                }

                logResult("export", syncUtils.exportUtils.activeListener)

                if (exported > 0) {
                    // Something was changed, wait before fetching the changes from the server.
                    logger.info("Got some changes, will wait to receive them\u2026")
                    // Blocks the sync thread for 60000 ms before importing again. The result of
                    // that import does not change failed.
                    Thread.sleep(60000L)
                    // After the wait, import again.
                    syncUtils.importUtils.importEvents(
                            caldav.calendar,
                            calendar,
                            25,
                            settings
                    )
                }
            } else {
                // Read-only calendars still delete local events missing on the server.
                deleteLocalEventsMissingOnServer(schedule, calendar)
            }
        } else {
            logger.error("Import had some errors, won't export events to server.")
        }

        syncUtils.importUtils.mergeListeners()
        logResult("import", syncUtils.importUtils.activeListener)
    }

}
