/*
 * Archives a calendar by running an embedded ExportTask over it, then taking every event that
 * EventFilter returns for the archive timestamp back out of the export's counts and event list.
 * runArchive stores the archive id and then starts the export. When the export hands over its
 * Calendar, onCalendarReady calls back into archiveEvents, so archiveId must be set before the
 * export begins. This task and the embedded export share one CountingProcessListener, installed
 * through setListener. After a background run, showResult builds an HTML report from that
 * listener's Success, and onArchive leaves the archive action to subclasses.
 */
package app.calendar.task;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.List;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.component.VEvent;

import app.resources.ResourceIds;
import app.support.DialogFactory;
import app.support.HtmlUtils;
import app.support.LogReportListener;
import app.ui.loading.LoadingErrorView;
import app.ui2.AppConstants;

import calendar.events.EventFilter;

import progress.CountingSink;

import tk.beldavio.ical.EventDisplayActivity;
import tk.beldavio.ical.MainActivity;
import tk.beldavio.ical.exceptions.NoEventsToArchiveException;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.printers.SuccessPrinter;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.tools.Success;

public abstract class ArchiveTask extends DialogTask implements BackgroundTask {

    /**
     * Its anonymous subclass reaches back into this task for cancellation, the listener and the
     * archive id.
     */
    private ExportTask exportProcessor;
    /**
     * Shared with exportProcessor through setListener; showResult reads the result counts from it.
     */
    private CountingProcessListener processListener;
    /**
     * Archive timestamp in milliseconds taken from params[0]; the export callback reads it, and
     * showResult formats the same value as a date.
     */
    private long archiveId;

    public ArchiveTask(Fragment fragment, LoadingErrorView loader) {
        super(fragment, loader);
        this.exportProcessor = new ExportTask(fragment, loader) {
            @Override
            protected void onCalendarReady(Calendar calendar) throws NoEventsToArchiveException {
                // Runs once the export has built the calendar. The listener is the export task's
                // own, which setListener makes the same object as this task's.
                archiveEventsWith(ArchiveTask.this, calendar, getProcessListener(), getArchiveId(ArchiveTask.this));
            }

            // Empty, so the embedded export shows no progress message of its own; runArchive sets
            // the title only when a caller passes in a listener.
            @Override
            protected void showProgressMessage(AndroidCalendar calendar, Context context, CountingProcessListener listener) {

            }

            // The export polls this, so cancelling the archive also stops the export.
            @Override
            public boolean shouldCancel() {
                return ArchiveTask.this.shouldCancel();
            }
        };

    }

    /**
     * Removes the filtered events from the export result: each one leaves the overall count, the
     * processed count, the per-type progress of its event, reminder and attendee entries, and the
     * listener's event list.
     */
    private void archiveEvents(Calendar calendar, CountingProcessListener success, long archiveId) throws NoEventsToArchiveException {
        List<VEvent> events = new EventFilter(archiveId, EventFilter.UNSET).filterEvents(getContext2(), calendar, success, false, false);
        Success s = success.getSuccess();
        // Example: with overallCount 10, ten filtered events would leave nothing, so the archive
        // aborts; four filtered events instead lower overallCount to 6.
        if (s.overallCount == events.size()) {
            throw new NoEventsToArchiveException();
        }
        s.overallCount -= events.size();
        // Each filtered event is subtracted twice here, so four filtered events lower
        // overallEventsProcessed by 8.
        s.overallEventsProcessed -= (events.size() * 2);
        for (VEvent vEvent : events) {
            // Status objects are matched to the VEvent by identity, not by equality.
            for (int i = 0; i < success.getEvents().size(); ++i) {
                StatusObject statusObject = (StatusObject) success.getEvents().get(i);
                if (statusObject.getContent() != null && statusObject.getContent().getObject() == vEvent) {
                    // Negative counts undo what the export added for this event; its reminders and
                    // attendees are undone the same way under their own types.
                    s.addProgress(ProcessListener.TYPE.EVENT, statusObject.getOperation(), statusObject.getState(), -statusObject.getCount());
                    List<StatusObject> alarms = statusObject.getAlarms();
                    if (alarms != null) {
                        for (StatusObject alarm : alarms) {
                            s.addProgress(ProcessListener.TYPE.REMINDER, alarm.getOperation(), alarm.getState(), -alarm.getCount());
                        }
                    }
                    List<StatusObject> attendees = statusObject.getAttendees();
                    if (attendees != null) {
                        for (StatusObject attendee : attendees) {
                            s.addProgress(ProcessListener.TYPE.ATTENDEE, attendee.getOperation(), attendee.getState(), -attendee.getCount());
                        }
                    }
                    // Dropping the status object keeps the event from the list that the result
                    // dialog's view action displays.
                    success.getEvents().remove(i);
                }
            }
        }
    }

    /**
     * Order read by the static getters: 0 archive timestamp (autoboxed to Long), 1 calendar, 2
     * credentials, 3 export configuration.
     */
    public static Serializable[] packArguments(long argumentId, AndroidCalendar authenticator, CredentialInputAdapter calColumns, ExportConfiguration configuration) {
        return new Serializable[]{argumentId, authenticator, calColumns, configuration};
    }

    /**
     * Task of archiving the events of a calendar
     */
    public Serializable runArchive(Context context, CountingProcessListener processListener, Serializable[] params) {
        // Must be stored before the export starts, because onCalendarReady reads it through
        // getArchiveId.
        this.archiveId = getArchiveIdOf(params);
        AndroidCalendar authenticator = getCalendar(params);
        CredentialInputAdapter credentials = getCredentials(params);
        // With no listener (the doInBackground path), a new one is created and shared with the
        // export; a listener from the caller only gets the archive title and the export step
        // label.
        if (processListener == null) {
            processListener = new CountingProcessListener();
            setListener(processListener);
        } else {
            ((CountingSink) processListener).setProgressTitle(context.getString(ResourceIds.archive_calendar, authenticator.getDisplayName()), ResourceIds.export_step);
        }
        // The calendar the export returns is not kept; the archived result lives in the listener,
        // which showResult reads later.
        this.exportProcessor.exportCalendar(context, processListener, ExportTask.packArguments(credentials, authenticator, getExportConfiguration(params)));
        return null;
    }

    protected Serializable runArchiveDefault(Serializable[] params) {
        // Background path: uses the task's own context and a null listener, so runArchive creates
        // and installs a new one.
        return runArchive(getContext2(), null, params);
    }

    /**
     * The dialog text is the archive_result string for the archive date, followed by the formatted
     * success counts, with three listeners attached.
     */
    protected void showResult(Serializable result, final Serializable[] params) {
        getLoader().reset();
        final MainActivity activity = (MainActivity) getActivity();
        Success success = processListener.getSuccess();
        final DialogInterface.OnClickListener archiveClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Passes the calendar and credentials from the same params, plus the shared
                // listener, to the subclass action.
                ArchiveTask.this.onArchive(activity, getCalendar(params), getProcessListener(ArchiveTask.this), getCredentials(params));
            }
        };
        LogReportListener reportClickListener = new LogReportListener(getActivity(), "Support") {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // The log report runs first, then the archive action continues.
                super.onClick(arg0, arg1);
                archiveClickListener.onClick(arg0, arg1);
            }

        };

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The events are handed over through a static setter before the activity starts,
                // so EventDisplayActivity can pick them up.
                EventDisplayFragment.setComponentsList(getProcessListener(ArchiveTask.this).getEvents());
                activity.startActivity(new Intent(activity, EventDisplayActivity.class));
            }
        };

        String fmt = getContext2().getString(ResourceIds.archive_result, AppConstants.dateFormat.format(new Date((Long) params[0])));
        Spanned report = HtmlUtils.fromHtml(fmt
                + SuccessPrinter.getFormattedPlainSuccess(success, activity));
        DialogFactory.showSpannedErrorDialog(report, activity, reportClickListener, archiveClickListener, clickListener);
    }

    /**
     * Keeps the listener and passes it to the export task, so both count into the same Success.
     */
    @Override
    public void setListener(CountingProcessListener processListener) {
        this.processListener = processListener;
        this.exportProcessor.setListener(processListener);
    }

    static CountingProcessListener getProcessListener(ArchiveTask archiveTask) {
        return archiveTask.processListener;
    }

    static long getArchiveId(ArchiveTask archiveTask) {
        return archiveTask.archiveId;
    }

    static void archiveEventsWith(ArchiveTask archiveTask, Calendar calendar, CountingProcessListener processListener, long archiveId) throws NoEventsToArchiveException {
        archiveTask.archiveEvents(calendar, processListener, archiveId);
    }

    /**
     * Takes the whole params array typed as Serializable and unboxes element 0.
     */
    public static long getArchiveIdOf(Serializable lastDateUnpacker) {
        return (Long) ((Serializable[]) lastDateUnpacker)[0];
    }


    public static AndroidCalendar getCalendar(Serializable[] params) {
        return (AndroidCalendar) params[1];
    }

    public static ExportConfiguration getExportConfiguration(Serializable[] params) {
        return (ExportConfiguration) params[3];
    }

    public static CredentialInputAdapter getCredentials(Serializable[] params) {
        return (CredentialInputAdapter) params[2];
    }


    /**
     * Called from the result dialog's archive listener, and also after a log report is sent.
     */
    protected abstract void onArchive(MainActivity activity, AndroidCalendar authenticator, CountingProcessListener processListener, CredentialInputAdapter credentials);

    @Override
    public final Class getTaskClass() {
        return ArchiveTask.class;
    }

    /**
     * Entry for callers that supply their own context and listener; runArchive keeps that listener
     * instead of creating one.
     */
    @Override
    public Object executeTask(Context context, CountingProcessListener processListener, Object args) {
        return runArchive(context, processListener, (Serializable[]) args);
    }

    @Override
    protected Object doInBackground(Object params) {
        return runArchiveDefault((Serializable[]) params);
    }

    /**
     * runArchive always returns null, so showResult works from params and the shared listener.
     */
    @Override
    protected void onSuccessWithResult(Object result, Object params) {
        showResult((Serializable) result, (Serializable[]) params);
    }
}
