/*
 * Reads events from a source through a credential adapter and removes the matching events from a
 * destination Android calendar, logging the run as a DELETE process. Each source event is
 * converted to content values and looked up in the destination by those values and its UID. Every
 * event found is deleted along with its tag properties. Results are counted per source event in a
 * CountingProcessListener, created here or passed in through executeTask, while an interprocess
 * lock on the destination is held. On success, and on failure once some events were recorded, a
 * summary dialog with a details button is shown.
 */
package app.calendar.task;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.List;

import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VEvent;

import app.resources.DimenIds;
import app.resources.ResourceIds;

import app.calendar.importer.ImportContext;
import app.calendar.importer.StreamingEventIterator;

import app.notification.LoadProgressListener;
import progress.CountingSink;

import app.provider.proxy.AccountProvider;
import app.provider.proxy.BaseProvider;

import app.support.DialogFactory;
import app.support.HtmlUtils;
import app.support.LogReportListener;
import app.support.VEventTools;

import app.tags.TagHandler;

import app.timezone.TimeZoneResolver;

import app.ui.loading.LoadingErrorView;

import calendar.manager.CalendarManager;

import tk.beldavio.ical.EventDisplayActivity;
import tk.beldavio.ical.MainActivity;
import tk.beldavio.ical.exceptions.CalendarNotFoundException;
import tk.beldavio.ical.exceptions.EmailClientDecodingException;
import tk.beldavio.ical.exceptions.EmptyFileException;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.exceptions.IncompleteFileException;
import tk.beldavio.ical.exceptions.NoIcalendarFileException;
import tk.beldavio.ical.exceptions.ParsingWebsiteException;
import tk.beldavio.ical.exceptions.ProcessingCancelledException;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.converter.VEventConverter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.printers.SuccessPrinter;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.ProcessLogger;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.ical.tools.interprocessexclusion.LockHelper;
import tk.beldavio.ical.tools.interprocessexclusion.LockRefresher;

public class ImportCalendarTask extends ProcessingTask {

    /**
     * Serves both outcomes. With a null exception it shows the plain summary; otherwise the error
     * message is appended after the summary in the error colour.
     */
    private void showErrorDialog(Exception exception) {
        final MainActivity activity = (MainActivity) getActivity();
        final LogReportListener logListener = new LogReportListener(activity, "Support");
        // listener must already be set, which importCalendar does before any event is processed.
        final Success success = listener.getSuccess();
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                EventDisplayFragment.setComponentsList(listener.getEvents());
                activity.startActivity(new Intent(getContext(), EventDisplayActivity.class));
            }
        };
        final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(SuccessPrinter.getFormattedSuccess(success, activity, true));
        if (exception != null) {
            int start = spannableStringBuilder.length();
            spannableStringBuilder.append(HtmlUtils.fromHtml("<br><br>" + activity.getString(ResourceIds.error_details, ExceptionToString.getErrorMessage(exception, activity))));
            spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, DimenIds.error_text)), start, spannableStringBuilder.length(), 0);
        }
        DialogFactory.showSpannedDialog(spannableStringBuilder, activity, logListener, null, onClickListener);
    }

    public Void importCalendar(Context context, CountingProcessListener processListener, Serializable[] params)
        throws FileNotFoundException, MalformedURLException, CalendarNotFoundException,
            EmailClientDecodingException, EmptyFileException,
            IncompleteFileException, NoIcalendarFileException, ParsingWebsiteException,
            ProcessingCancelledException {
        final AndroidCalendar destCalendar = getCalendar(params);
        final ImportConfiguration importOptions = getConfiguration(params);
        final CredentialInputAdapter credentialInputAdapter = getAdapter(params);

        // Checked before logging or locking, so a missing destination fails without touching the
        // lock.
        if (destCalendar == null) {
            throw new CalendarNotFoundException();
        }

        LockRefresher locker = null;

        try {
            ProcessLogger.logStart(ProcessLogger.PROCESSTYPE.DELETE, credentialInputAdapter, destCalendar);
            if (processListener == null) {
                // With no listener passed in, the task counts for itself. A passed listener must
                // be a CountingSink.
                listener = new CountingProcessListener(this);
            } else {
                listener = processListener;
                ((CountingSink) processListener).setProgressTitle(context.getString(ResourceIds.delete_progress_message, destCalendar.getDisplayName()), ResourceIds.delete_progress_title);
            }

            // Held until the finally block, which releases it on success, on exceptions and on
            // cancellation alike.
            locker = LockHelper.acquireLockWithListener("DELETE", context, destCalendar, listener);

            listener.onStart();
            listener.onFinish(context.getString(ResourceIds.loading_events), true, false);
            ImportContext importContext;
            // Streaming reads events through the listener-aware iterator; otherwise the whole
            // calendar is loaded through CalendarLoader.loadCalendarCached and wrapped in an
            // ImportContext.
            if (importOptions.getUseStreamProcessing()) {
                importContext = new StreamingEventIterator(context, credentialInputAdapter, listener, importOptions);
            } else {
                // The LoadProgressListener wraps the processListener argument, which is null on
                // the background path.
                importContext = new ImportContext(CalendarLoader.loadCalendarCached(context, credentialInputAdapter, importOptions, new LoadProgressListener(processListener, context, true)));
            }
            // load must run before size and getEvents are used below.
            importContext.load();
            final VEventConverter converter = new VEventConverter(importOptions, destCalendar, new TimeZoneResolver(TimeZoneRegistryFactory.getInstance().createRegistry(), context), null);
            BaseProvider provider = BaseProvider.forResolver(context);
            // Local calendars need the AccountProvider wrapper; the instanceof check avoids
            // wrapping a provider that already is one.
            if (destCalendar.isLocalCalendar() && !(provider instanceof AccountProvider)) {
                provider = new AccountProvider(provider, destCalendar);
            }

            // The total is the number of loaded events, including ones the UID filter later skips,
            // which get no result report.
            listener.addCount(importContext.size());
            final TagHandler tagHandler = TagHandler.create(importOptions, destCalendar, provider, context);
            for (final VEvent event : (Iterable<VEvent>) importContext.getEvents()) {
                // Events rejected by the UID filter are neither converted nor reported, but the
                // cancel check below still runs for them.
                if (importOptions.matchesUidFilter(event)) {
                    try {
                        final ContentValues values = converter.convert(event);
                        final long calendarId = destCalendar.getId();
                        final String uid = VEventTools.getEventUid(event);
                        try {
                            // Finds every destination event in calendarId that matches the
                            // converted values and the UID; each is deleted and its tag properties
                            // are removed.
                            final List<Long> eventIds = VEventTools.findEventIds(provider, values, calendarId, uid, true);
                            int deleteCount = 0;
                            for (final Long helperEventId : eventIds) {
                                deleteCount += VEventTools.deleteEventById(helperEventId, provider);

                                tagHandler.deleteTagProperties(helperEventId);
                            }
                            // State and count follow the deletions. Two matched events deleting
                            // one row each give SUCCESS with count 2, while no match gives SKIPPED
                            // with count 1. The event id slot is always 0.
                            listener.onEventResult(ProcessListener.OPERATION.DELETE, deleteCount > 0 ? ProcessListener.STATE.SUCCESS : ProcessListener.STATE.SKIPPED, 0, event, values, deleteCount > 0 ? deleteCount : 1, null);
                        } catch (final Exception e1) {
                            // A failure in lookup or deletion marks only this event as FAILED,
                            // with null values, and the loop goes on.
                            listener.onEventResult(ProcessListener.OPERATION.DELETE, ProcessListener.STATE.FAILED, 0, event, null, 1, e1);
                        }
                    } catch (final Exception e2) {
                        // Catches failures in conversion or UID extraction; the event counts once
                        // as FAILED.
                        listener.onEventResult(ProcessListener.OPERATION.DELETE, ProcessListener.STATE.FAILED, 0, event, null, 1, e2);
                    }
                }
                // Checked after every event. The exception skips notifyChanged and logFinished,
                // and the lock is still released in finally.
                if (listener.shouldCancel()) {
                    throw new ProcessingCancelledException();
                }
            }

            CalendarManager.notifyChanged(context);
            ProcessLogger.logFinished(ProcessLogger.PROCESSTYPE.DELETE, credentialInputAdapter, destCalendar.getId(), listener.getSuccess());

        } finally {
            if (locker != null) {
                locker.cancel();
            }
        }
        return null;
    }

    protected void handleError(final Exception e, final Serializable[] params) {
        final AndroidCalendar calendar = this.getCalendar(params);
        // Logs -1 as the calendar id when the destination was missing, which is the
        // CalendarNotFoundException case.
        ProcessLogger.logFailure(ProcessLogger.PROCESSTYPE.DELETE, getAdapter(params), e, listener != null ? listener.getSuccess() : null, calendar == null ? -1 : calendar.getId());

        // A summary with the error is shown only if some events were already reported; otherwise
        // the superclass's error handling runs.
        if (listener != null && listener.getEvents() != null && !listener.getEvents().isEmpty()) {
            getLoader().reset();
            showErrorDialog(e);
        } else {
            super.onError(e);
        }
    }

    /**
     * Does nothing; errors arrive through onErrorWithResult and handleError, which calls the
     * superclass version directly.
     */
    @Override
    protected void onError(Exception exception) {
    }

    protected void onSuccessResult(Void result, Serializable[] params) {
        // Calls the superclass directly, because this class's onSuccessWithResult forwards here
        // and would otherwise recurse.
        super.onSuccessWithResult(result, params);
        showErrorDialog(null);
    }

    public ImportCalendarTask(Fragment activity, LoadingErrorView loadingView) {
        super(activity, loadingView);
    }

    /**
     * The layout differs from AbstractImportTask: adapter at 0, destination at 1 and configuration
     * at 2, with no event list or silent flag.
     */
    public static Serializable[] buildParams(final CredentialInputAdapter adapter,
                                             final AndroidCalendar destAdapter, final ImportConfiguration importOptions) {
        return new Serializable[]{adapter, destAdapter, importOptions};
    }

    public static CredentialInputAdapter getAdapter(final Serializable[] params) {
        return (CredentialInputAdapter) params[0];
    }

    public static AndroidCalendar getCalendar(final Serializable[] params) {
        return (AndroidCalendar) params[1];
    }

    public static ImportConfiguration getConfiguration(final Serializable[] params) {
        return (ImportConfiguration) params[2];
    }

    @Override
    protected boolean hasSuccessMessage() {
        return true;
    }

    protected Void importInBackground(Serializable[] params)
        throws FileNotFoundException, MalformedURLException, CalendarNotFoundException,
            EmailClientDecodingException, EmptyFileException,
            IncompleteFileException, NoIcalendarFileException, ParsingWebsiteException,
            ProcessingCancelledException {
        // A null listener makes importCalendar create and use its own counting listener.
        return this.importCalendar(getContext(), null, params);
    }

    @Override
    public final Class getTaskClass() {
        // Final, so every subclass reports ImportCalendarTask as its task class.
        return ImportCalendarTask.class;
    }

    @Override
    public Object executeTask(final Context context, final CountingProcessListener processListener, final Object params)
        throws FileNotFoundException, MalformedURLException, CalendarNotFoundException,
            EmailClientDecodingException, EmptyFileException, IncompleteFileException,
            NoIcalendarFileException, ParsingWebsiteException,
            ProcessingCancelledException {
        // External path: the caller's listener must implement CountingSink, since its progress
        // title is set through that cast.
        return this.importCalendar(context, processListener, (Serializable[]) params);
    }

    @Override
    protected Object doInBackground(final Object params)
        throws FileNotFoundException, MalformedURLException, CalendarNotFoundException,
            EmailClientDecodingException, EmptyFileException,
            IncompleteFileException, NoIcalendarFileException, ParsingWebsiteException,
            ProcessingCancelledException {
        return this.importInBackground((Serializable[]) params);
    }

    @Override
    protected void onErrorWithResult(final Exception exception, final Object attachment) {
        handleError(exception, (Serializable[]) attachment);
    }


    @Override
    protected void onSuccessWithResult(final Object result, final Object attachment) {
        this.onSuccessResult((Void) result, (Serializable[]) attachment);
    }
}
