/*
 * Copies one calendar into another. An embedded ExportTask turns the source into an ical4j
 * Calendar, an embedded AbstractImportTask imports that calendar into the target, and the copied
 * source events are deleted afterwards if the export configuration asks for it. runTransfer serves
 * callers that pass their own listener; runTransferTask is the background path and uses the export
 * task's listener. The purge runs only when the import reports no failures and the user has not
 * cancelled. Its count of deleted events is attached to the import result, which
 * onTransferSucceeded shows through the import task's success handling.
 */
package app.calendar.task;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.fortuna.ical4j.model.Calendar;

import app.resources.ResourceIds;
import app.ui.loading.LoadingErrorView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import progress.CountingSink;

import tk.beldavio.ical.MainActivity;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tools.Success;

public abstract class TransferTask extends DialogTask implements BackgroundTask {

    private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.tasks.TransferTask");
    /**
     * Both embedded tasks answer shouldCancel from this task, so one cancel stops export and
     * import alike.
     */
    private ExportTask exportProcessor;
    private AbstractImportTask importProcessor;

    protected TransferTask(Fragment fragment, LoadingErrorView loader) {
        super(fragment, loader);
        importProcessor = new AbstractImportTask(fragment, loader) {
            // Forwards to the onBeforeTransfer hook when the import task reports its dialog as
            // shown.
            @Override
            protected void onDialogShown(MainActivity activity, boolean cancelled) {
                onBeforeTransfer(activity);
            }

            @Override
            protected void showStartMessage(AndroidCalendar calendar, Context context, CountingProcessListener listener) {
                // The transfer task shows its own message
            }

            @Override
            public boolean shouldCancel() {
                return TransferTask.this.shouldCancel();
            }
        };
        exportProcessor = new ExportTask(fragment, loader) {
            @Override
            protected void showProgressMessage(AndroidCalendar calendar, Context context, CountingProcessListener listener) {
            }

            @Override
            public boolean shouldCancel() {
                return TransferTask.this.shouldCancel();
            }

        };
    }

    /**
     * Order: 0 source, 1 target, 2 filtered events, 3 import configuration, 4 export
     * configuration, then any extras from index 5 on; a null or empty further adds nothing.
     */
    public static Serializable[] packArguments(AndroidCalendar source, AndroidCalendar target, ArrayList filteredEvents, ImportConfiguration configuration, ExportConfiguration exportConfiguration, Serializable... further) {
        List arguments = Lists.newArrayList(new Serializable[]{source, target, filteredEvents, configuration, exportConfiguration});
        if (further != null && further.length > 0) {
            arguments.addAll(Lists.newArrayList(further));
        }
        return (Serializable[]) arguments.toArray(new Serializable[arguments.size()]);
    }

    /**
     * Task of transferring a calendar from a source to a target calendar
     */
    public Serializable runTransfer(Context context, CountingProcessListener processListener, Serializable[] params) {
        ImportConfiguration config = getImportConfiguration(params);
        ExportConfiguration exportConfiguration = getExportConfiguration(params);
        // Changes the configuration object passed in params itself, not a copy.
        exportConfiguration.setIgnoreEmpty(true);
        AndroidCalendar sourceCalendar = getSourceCalendar(params);
        AndroidCalendar targetCalendar = getTargetCalendar(params);

        // The import configuration may be null; stream processing is turned off only on one that
        // is present.
        if (config != null) {
            config.setUseStreamProcessing(false);
        }
        String message = context.getString(ResourceIds.transfer_calendars, sourceCalendar.getDisplayName(), targetCalendar.getDisplayName());
        ((CountingSink) processListener).setProgressTitle(message, ResourceIds.export_step);

        // The exported in-memory calendar is what the import step consumes below.
        Calendar calendar = this.exportProcessor.exportCalendar(context, processListener, ExportTask.packArguments(null, sourceCalendar, exportConfiguration));

        List<Long> eventIds;
        // Source event ids are gathered from the export listener before the listener is cleared
        // for the import, because the purge needs them later; the list stays null when no purge is
        // configured.
        if (exportConfiguration.getPurgeCalendarAfterTransfer()) {
            eventIds = new ArrayList<Long>();
            for (StatusObject event : (List<StatusObject>) exportProcessor.getProcessListener().getEvents()) {
                eventIds.add(event.getEventId());
            }
        } else {
            eventIds = null;
        }

        // Clearing and resetting make the import count from zero instead of adding to the export's
        // tallies.
        processListener.clear();
        processListener.resetSuccess();
        // Must be set before processCalendar runs, since that call imports this calendar.
        this.importProcessor.setCalendar(calendar);
        ((CountingSink) processListener).setProgressTitle(message, ResourceIds.import_step);
        importProcessor.processCalendar(context, processListener, AbstractImportTask.buildParams(null, targetCalendar, getEventList(params), config, false));

        // A single failed event or a cancel leaves the source untouched. Example: five successful
        // deletes put 5 into the purged_events text added to the import result.
        if (exportConfiguration.getPurgeCalendarAfterTransfer() && processListener.getSuccess().getFailedCount() == 0 && !shouldCancel()) {
            Success purgeSuccess = PurgeEventsTask.purgeEvents(context, sourceCalendar, eventIds, processListener);
            importProcessor.getSuccess().setAddition(context.getString(ResourceIds.purged_events, purgeSuccess.getProgress(ProcessListener.TYPE.EVENT, ProcessListener.OPERATION.DELETE, ProcessListener.STATE.SUCCESS)));
        }
        return null;
    }

    /**
     * Same steps as runTransfer, but it uses the task's own context and the export task's listener
     * for both phases, and it checks the import task's Success before purging.
     */
    protected Serializable runTransferTask(Serializable[] params) {
        ImportConfiguration config = getImportConfiguration(params);
        AndroidCalendar sourceCalendar = getSourceCalendar(params);
        AndroidCalendar targetCalendar = getTargetCalendar(params);

        ExportConfiguration exportConfiguration = getExportConfiguration(params);
        exportConfiguration.setIgnoreEmpty(true);

        if (config != null) {
            config.setUseStreamProcessing(false);
        }

        log.info("Transfer of calendar started…");
        Calendar calendar = this.exportProcessor.exportInBackground(ExportTask.packArguments(null, sourceCalendar, exportConfiguration));

        List<Long> eventIds;
        if (exportConfiguration.getPurgeCalendarAfterTransfer()) {
            eventIds = new ArrayList<Long>();
            for (StatusObject event : (List<StatusObject>) exportProcessor.getProcessListener().getEvents()) {
                eventIds.add(event.getEventId());
            }
        } else {
            eventIds = null;
        }

        this.exportProcessor.getProcessListener().clear();
        this.exportProcessor.getProcessListener().resetSuccess();
        this.importProcessor.setCalendar(calendar);
        importProcessor.processInBackground(AbstractImportTask.buildParams(null, targetCalendar, getEventList(params), config, false));

        if (exportConfiguration.getPurgeCalendarAfterTransfer() && importProcessor.getSuccess().getFailedCount() == 0 && !shouldCancel()) {
            Success purgeSuccess = PurgeEventsTask.purgeEvents(getContext2(), sourceCalendar, eventIds, this.exportProcessor.getProcessListener());
            importProcessor.getSuccess().setAddition(getContext2().getString(ResourceIds.purged_events, purgeSuccess.getProgress(ProcessListener.TYPE.EVENT, ProcessListener.OPERATION.DELETE, ProcessListener.STATE.SUCCESS)));
        }
        return null;
    }

    /**
     * Reuses the import task's success handling, with import params rebuilt from the same args.
     */
    protected void onTransferSucceeded(Serializable result, Serializable[] args) {
        log.info("Transfer of calendar succeeded…");
        this.importProcessor.onSuccess(result, AbstractImportTask.buildParams(null, getTargetCalendar(args), getEventList(args), getImportConfiguration(args), false));
    }

    /**
     * The listener goes to both embedded tasks; this class keeps no reference of its own, and
     * getListener reads it back from the export task.
     */
    @Override
    public void setListener(CountingProcessListener listener) {
        exportProcessor.setListener(listener);
        importProcessor.setListener(listener);
    }

    @Override
    protected void onError(Exception ex) {
        super.onError(ex);
        log.info("Transfer of calendar failed…");
    }

    public static ImportConfiguration getImportConfiguration(Serializable[] args) {
        return (ImportConfiguration) args[3];
    }

    private static AndroidCalendar getTargetCalendar(Serializable[] args) {
        return (AndroidCalendar) args[1];
    }

    public static ExportConfiguration getExportConfiguration(Serializable[] args) {
        return (ExportConfiguration) args[4];
    }

    private static ArrayList getEventList(Serializable[] args) {
        return (ArrayList) args[2];
    }

    private static AndroidCalendar getSourceCalendar(Serializable[] args) {
        return (AndroidCalendar) args[0];
    }

    public CountingProcessListener getListener() {
        return this.exportProcessor.getProcessListener();
    }

    /**
     * Empty by default; subclasses override it to act before the import starts.
     */
    protected void onBeforeTransfer(MainActivity activity) {
    }

    @Override
    public final Class getTaskClass() {
        return TransferTask.class;
    }

    /**
     * runTransfer casts this listener to CountingSink to set progress titles, and both phases
     * count into it.
     */
    @Override
    public Object executeTask(Context context, CountingProcessListener processListener, Object args) {
        return runTransfer(context, processListener, (Serializable[]) args);
    }

    @Override
    protected Object doInBackground(Object args) {
        return runTransferTask((Serializable[]) args);
    }

    @Override
    protected void onSuccessWithResult(Object result, Object args) {
        onTransferSucceeded((Serializable) result, (Serializable[]) args);
    }
}
