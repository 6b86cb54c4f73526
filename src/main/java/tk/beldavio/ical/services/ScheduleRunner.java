/*
 * Runs one schedule of one of three kinds: export of a calendar through the schedule's input
 * adapter, import from that adapter into a calendar, or transfer from one calendar into another.
 * Each run method follows the same order: license check, schedule validation, a progress title
 * when the counter is also a CountingSink, then the processors. Exceptions thrown inside each
 * run's try block are caught there. The caller gets a JobResult pairing the Job from
 * RunningMuini.createJob (or null for an ignored 404 import) with that exception, which is null on
 * success. The caller's counter collects progress for the whole run, and transfer clears it
 * between its export and import phases.
 */
package tk.beldavio.ical.services;

import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import progress.CountingSink;

import net.fortuna.ical4j.model.Calendar;

import app.provider.proxy.BaseProvider;

import app.resources.ResourceIds;

import app.model.result.JobResult;

import app.support.ShareIntents;

import app.calendar.task.PurgeEventsTask;

import tk.beldavio.ical.exceptions.CalendarNotFoundException;
import tk.beldavio.ical.exceptions.InvalidAdapterException;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ExportProcessor;
import tk.beldavio.ical.processor.InsertProcessor;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.processor._import.ImportConfiguration;

/* package */ abstract class ScheduleRunner {

    private static final Logger LOG = LoggerFactory.getLogger(ScheduleRunner.class);

    /**
     * Fails with CalendarNotFoundException when the source calendar is missing, and for TRANSFER
     * schedules also when the destination is missing; other types never look at the destination.
     */
    private static void validateSchedule(Schedule schedule) throws CalendarNotFoundException {
        if (schedule.getCalendar() == null) {
            throw new CalendarNotFoundException();
        }

        if (schedule.getType() == Schedule.TYPE.TRANSFER && schedule.getDestinationCalendar() == null) {
            throw new CalendarNotFoundException();
        }
    }

    /**
     * Chooses the Job to report after an import. A FileNotFoundException on a schedule with
     * ignore404 enabled yields null, so no Job is made for it. Any other case, including a null
     * exception after success, builds the Job through RunningMuini.createJob and logs only when an
     * exception is present.
     */
    private static Job createFailureResult(Exception exception, Context context, Schedule schedule, CountingProcessListener processListener) {
        Job result;
        if (exception != null && exception instanceof FileNotFoundException && schedule.isIgnore404Enabled()) {
            result = null;
            LOG.error("Job failed but will not get notified because of ignore404.");
        } else {
            if (exception != null) {
                LOG.error("Import schedule: " + schedule + " failed.", exception);
            }
            result = RunningMuini.createJob(context, processListener, schedule, exception);
        }
        return result;
    }

    static JobResult runExport(Context context, Schedule schedule, CountingProcessListener counter) {

        /*
         * Start export database ==> iCal
         */
        ExportProcessor exportProcessor = new ExportProcessor(context, BaseProvider.forResolver(context), schedule.getCalendar(), counter);
        Exception ex = null;
        Job result = null;
        LOG.info("Export schedule started: {}", schedule);
        try {
            // The license check runs before validation; if it throws, nothing is exported and the
            // catch below turns the exception into a failed Job.
            LicenseController.getInstance(context).requireLicense(context);
            validateSchedule(schedule);

            CredentialInputAdapter callbackInputAdapter = schedule.getAdapter();

            // A schedule without an adapter fails here with InvalidAdapterException before export
            // starts.
            if (callbackInputAdapter == null) {
                throw new InvalidAdapterException();
            }

            // Only counters that also implement CountingSink show a progress title; plain counters
            // skip this step.
            if (counter instanceof CountingSink) {
                ((CountingSink) counter).setProgressTitle(
                        context.getString(ResourceIds.exportStatusText, schedule.getCalendar().getDisplayName())
                        , ResourceIds.exportingTitle);
            }
            exportProcessor.export(null, callbackInputAdapter, false, false, schedule.getExportConfiguration());

            // For EMAIL adapters the result is then offered through a share intent built from the
            // adapter's user name, password text and email URI. FLAG_ACTIVITY_NEW_TASK is set
            // because the context may not be an Activity.
            if (callbackInputAdapter.getType() == CredentialInputAdapter.TYPE.EMAIL) {
                Intent intent = ShareIntents.buildShareIntent(callbackInputAdapter.getUserName(), callbackInputAdapter.getPasswordText(), null, callbackInputAdapter.getEmailUri());

                try {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                    // the export itself already succeeded
                }
            }
            LOG.info("Export schedule finished: {}\n{}", schedule, counter.getSuccess().describe());
        } catch (Exception e) {
            ex = e;
            LOG.error("Export schedule: " + schedule + " failed.", ex);
        } finally {
            // Runs on success and failure alike; export has no ignore404 rule, so a Job is always
            // created.
            result = RunningMuini.createJob(context, counter, schedule, ex);
        }

        return new JobResult(result, ex);
    }

    /**
     * Same order as runExport, but the adapter is passed on without a null check, and the Job
     * comes from createFailureResult. A 404 with ignore404 enabled therefore returns a JobResult
     * whose Job is null.
     */
    static JobResult runImport(Context context, Schedule schedule, CountingProcessListener counter) {
        InsertProcessor importProcessor = new InsertProcessor(context, BaseProvider.forResolver(context), counter);
        Exception ex = null;

        LOG.info("Import schedule started: {}", schedule);
        Job result;
        try {
            LicenseController.getInstance(context).requireLicense(context);

            validateSchedule(schedule);

            /*
             * Start Import iCal ==> database
             */

            if (counter instanceof CountingSink) {
                ((CountingSink) counter).setProgressTitle(context.getString(ResourceIds.importStatusText, schedule
                        .getCalendar().getDisplayName()), ResourceIds.importingTitle);
            }

            final ImportConfiguration importConfiguration = schedule.getImportConfiguration();
            // Sets the skip-insert-check flag on the configuration object from the app preferences
            // on every run, overriding whatever it held before.
            importConfiguration.setSkipInsertCheck(PreferencesGen.getInstance(context)
                    .isSkipInsertCheck());

            importProcessor.importFromAdapter(
                    schedule.getCalendar(),
                    schedule.getAdapter(),
                    schedule.getReminders(),
                    importConfiguration
            );
            LOG.info("Import schedule finished: {}\n{}", schedule, counter.getSuccess().describe());
        } catch (Exception e) {
            ex = e;
        }
        result = createFailureResult(ex, context, schedule, counter);

        return new JobResult(result, ex);

    }


    /**
     * Both processors share one BaseProvider. Export runs without an adapter and returns an ical4j
     * Calendar in memory, which is then imported into the destination calendar.
     */
    static JobResult runTransfer(Context context, Schedule schedule, CountingProcessListener counter) {
        BaseProvider resolver = BaseProvider.forResolver(context);
        ExportProcessor exportProcessor = new ExportProcessor(context, resolver, schedule.getCalendar(), counter);
        InsertProcessor importProcessor = new InsertProcessor(context, resolver, counter);
        Exception ex = null;

        LOG.info("Transfer schedule started: {}", schedule);
        Job result;
        try {
            LicenseController.getInstance(context).requireLicense(context);
            validateSchedule(schedule);

            /*
             * Start transfer database ==> database
             */
            final String transferInfoText = context.getString(ResourceIds.transferStatusText, schedule.getCalendar().getDisplayName(), schedule.getDestinationCalendar()
                    .getDisplayName());

            if (counter instanceof CountingSink) {
                ((CountingSink) counter).setProgressTitle(transferInfoText, ResourceIds.exportingTitle);
            }

            Calendar calendar = exportProcessor.export(null, null, false, false, schedule.getExportConfiguration());

            List<Long> eventIds = null;

            // Source event IDs are taken from the counter now because the counter is cleared
            // before the import. The list stays null when purging is off.
            if (schedule.getExportConfiguration().getPurgeCalendarAfterTransfer()) {
                eventIds = new ArrayList<>();
                for (StatusObject event : (List<StatusObject>) counter.getEvents()) {
                    eventIds.add(event.getEventId());
                }
            }

            // Resets the counter so the import phase counts from zero; the failure check below
            // then sees only import failures.
            counter.clear();
            counter.resetSuccess();

            if (counter instanceof CountingSink) {
                ((CountingSink) counter).setProgressTitle(transferInfoText, ResourceIds.importingTitle);
            }

            importProcessor.importFromCalendar(schedule.getDestinationCalendar(),
                    calendar, schedule.getReminders(), schedule.getImportConfiguration());

            if (schedule.getExportConfiguration().getPurgeCalendarAfterTransfer()) {
                // Source events are purged only when the import had zero failures. The purge
                // task's count of successful EVENT DELETE operations is added to the success
                // message, e.g. 12 deleted events become the purgedEventsMessage text filled with
                // 12.
                if (counter.getSuccess().getFailedCount() == 0) {
                    int deletedCount = PurgeEventsTask.purgeEvents(context, schedule.getCalendar(), eventIds, counter)
                            .getProgress(ProcessListener.TYPE.EVENT, ProcessListener.OPERATION.DELETE, ProcessListener.STATE.SUCCESS);

                    counter.getSuccess().setAddition(context.getString(ResourceIds.purgedEventsMessage, Integer.valueOf(deletedCount)));
                }
            }

            LOG.info("Transfer schedule finished: {}\n{}", schedule, counter.getSuccess().describe());
        } catch (Exception e) {
            ex = e;
            LOG.error("Transfer schedule: " + schedule + " failed.", ex);
        } finally {
            result = RunningMuini.createJob(context, counter, schedule, ex);
        }

        return new JobResult(result, ex);
    }
}
