/*
 * Exports one Android calendar to an iCal4j Calendar as a background task and then shows the
 * outcome in a dialog. Callers pack the credential adapter, calendar and export configuration into
 * a Serializable array with packArguments, and the static getters read them back by position, so
 * that order must hold. Both doInBackground and executeTask lead into exportCalendar. That method
 * fills the shared listener field, optionally sets up a cursor over deleted events, and runs an
 * ExportProcessor whose callback feeds onCalendarReady. On success, showExportResult receives the
 * same array and routes its dialog buttons to onExportAccepted, a log report and an event list.
 */
package app.calendar.task;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.Spanned;

import androidx.fragment.app.Fragment;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import net.fortuna.ical4j.model.Calendar;

import app.provider.proxy.BaseProvider;
import app.resources.ResourceIds;
import app.support.DialogFactory;
import app.support.LogReportListener;
import app.ui.loading.LoadingErrorView;

import progress.CountingSink;

import tk.beldavio.ical.EventDisplayActivity;
import tk.beldavio.ical.MainActivity;
import tk.beldavio.ical.exceptions.NoEventsToArchiveException;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Event;
import tk.beldavio.ical.model.models.printers.SuccessPrinter;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ExportProcessor;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.tools.Success;

public abstract class ExportTask extends ProcessingTask {

    /**
     * Set only when the configuration asks for deleted events; when non-null, exportCalendar
     * requires a license and hands it to the processor as the archive source.
     */
    private ExportProcessor.CursorProvider archiveCursor;

    /**
     * Positions 0, 1 and 2 always hold the adapter, calendar and configuration, and extras follow
     * from index 3 in order, e.g. packArguments(a, c, cfg, x) yields [a, c, cfg, x]; a null or
     * empty varargs array adds nothing.
     */
    public static Serializable[] packArguments (CredentialInputAdapter adapter,
                                                AndroidCalendar calendar,
                                                ExportConfiguration configuration,
                                                Serializable ... serializables) {
        List<Serializable> list = Lists.newArrayList(adapter, calendar, configuration);

        if (serializables != null && serializables.length > 0) {
            list.addAll(Lists.newArrayList(serializables));
        }

        return list.toArray(new Serializable[list.size()]);
    }

    public static CredentialInputAdapter getAdapter(Serializable[] parameter) {
        return (CredentialInputAdapter) parameter[0];
    }

    public static AndroidCalendar getCalendar(Serializable[] parameter) {
        return (AndroidCalendar) parameter[1];
    }

    public static ExportConfiguration getConfiguration(Serializable[] parameter) {
        return (ExportConfiguration) parameter[2];
    }

    /**
     * Passes a null listener, so exportCalendar creates its own CountingProcessListener bound to
     * this task.
     */
    public Calendar exportInBackground(Serializable[] parameters) {
        return exportCalendar(getContext(), null, parameters);
    }

    public CountingProcessListener getProcessListener() {
        return listener;
    }

    public ExportTask(Fragment fragment, LoadingErrorView errorView) {
        super(fragment, errorView);
    }

    /**
     * The listener must also be a CountingSink, or the cast throws ClassCastException.
     */
    protected void showProgressMessage(AndroidCalendar calendar, Context context, CountingProcessListener listener) {
        ((CountingSink) listener).setProgressTitle(context.getString(ResourceIds.export_progress_format, calendar.getDisplayName()),
                ResourceIds.export_progress);
    }

    @Override
    public void onStart() {
        showLoadingText(ResourceIds.export_starting);
    }

    public Calendar exportCalendar(Context context,
                                   CountingProcessListener listener,
                                   Serializable[] parameter) {
        final AndroidCalendar calendar = getCalendar(parameter);
        CredentialInputAdapter adapter = getAdapter(parameter);
        ExportConfiguration config = getConfiguration(parameter);

        // The query runs only when the processor calls query(), selecting this calendar's rows
        // whose DELETED flag is 1, earliest start first.
        if (config.getExportDeletedEvents()) {
            this.archiveCursor = new ExportProcessor.CursorProvider() {
                @Override
                public Cursor query() {
                    String selection = Event.CALENDAR_ID + " = ? AND " + Event.DELETED +
                            " = 1";
                    String[] selectionArgs = new String[]{
                            Long.toString(calendar.getId())
                    };
                    return getContext().getContentResolver().query(Event.CONTENT_URI, null,
                            selection, selectionArgs, Event.DTSTART + " ASC");
                }
            };
        }


        // Without an external listener a new one is stored in the field; with one, only its
        // progress title is set, and the processor below still receives this.listener.
        if (listener == null) {
            this.listener = new CountingProcessListener(this);
        }
        else {
            showProgressMessage(calendar, context, listener);
        }

        BaseProvider provider = BaseProvider.forResolver(context);

        // Each exported iCal calendar is forwarded to onCalendarReady, which subclasses may
        // override and which may throw NoEventsToArchiveException.
        ExportProcessor exportProcessor = new ExportProcessor(context, provider, calendar, this.listener) {
            @Override
            protected void onCalendarExported (Calendar iCal) throws NoEventsToArchiveException {
                ExportTask.this.onCalendarReady(iCal);
            }
        };

        // Exporting deleted events is gated by the license check, which runs before any export
        // work.
        if (archiveCursor != null) {
            LicenseController.getInstance(context).requireLicense(context);

            return exportProcessor.export(archiveCursor, adapter, false, false, config);
        }
        else {
            return exportProcessor.export(null, adapter, false, false, config);
        }
    }

    protected void onCalendarReady (Calendar result) throws NoEventsToArchiveException {

    }

    /**
     * Runs the base onSuccess first; the activity is cast to MainActivity, so the task must be
     * hosted there.
     */
    protected void showExportResult(Calendar result, final Serializable[] parameter) {
        super.onSuccess(result);

        final MainActivity mainActivity = (MainActivity) getActivity();
        Success success = listener.getSuccess();

        final DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onExportAccepted(mainActivity, ExportTask.getAdapter(parameter));
            }
        };

        // The log button does the LogReportListener work and then acts like the accept button, so
        // onExportAccepted runs either way.
        LogReportListener showLogListener = new LogReportListener(getActivity(), "Support") {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                super.onClick(dialog, which);
                acceptListener.onClick(dialog, which);
            }
        };

        DialogInterface.OnClickListener showEventListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes the listener's events to the display fragment through a static setter
                // before the activity that shows them starts.
                EventDisplayFragment.setComponentsList(listener.getEvents());

                mainActivity.startActivity(new Intent(mainActivity, EventDisplayActivity.class));
            }
        };

        Spanned successMessage = SuccessPrinter.getFormattedSuccess(success, mainActivity);
        DialogFactory.showSpannedErrorDialog(successMessage,
                mainActivity,
                showLogListener,
                acceptListener,
                showEventListener);
    }

    protected void onExportAccepted(MainActivity context, CredentialInputAdapter adapter) {

    }

    @Override
    protected void onSuccessWithResult(Object result, Object param) {
        showExportResult((Calendar) result, (Serializable[]) param);
    }

    @Override
    public final Class getTaskClass() {
        return ExportTask.class;
    }

    @Override
    public Object executeTask(Context context, CountingProcessListener listener, Object parameter) {
        return exportCalendar(context, listener, (Serializable[]) parameter);
    }

    @Override
    public Object doInBackground(Object param) {
        return exportInBackground((Serializable[]) param);
    }

    @Override
    public boolean shouldCancel() {
        return !canRun();
    }

}
