/*
 * Deletes a list of previously processed events from one calendar in a single batch, together with
 * their tag data. buildParams takes the events that an earlier run recorded in its
 * CountingProcessListener, so each entry carries an event id and its earlier result. The work
 * holds an interprocess lock on the calendar and reports every entry to the counting listener. It
 * then applies the batch, notifies calendar observers and logs start, finish or failure. On
 * success a result dialog with a details button follows.
 */
package app.calendar.task;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.fortuna.ical4j.model.component.VEvent;

import app.resources.ResourceIds;

import tk.beldavio.ical.EventDisplayActivity;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Event;
import tk.beldavio.ical.model.models.printers.SuccessPrinter;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.ProcessLogger;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.ical.tools.interprocessexclusion.LockHelper;
import tk.beldavio.ical.tools.interprocessexclusion.LockRefresher;

import progress.CountingSink;

import app.support.DialogFactory;
import app.support.LogReportListener;

import app.provider.proxy.AccountProvider;
import app.provider.proxy.BaseProvider;

import query.QueryBuilder;

import app.tags.TagHandler;

import app.ui.loading.LoadingErrorView;

import calendar.manager.CalendarManager;

public class DeleteEventsTask extends ProcessingTask {

	public static Serializable[] buildParams(final AndroidCalendar calendar, final CountingProcessListener processListener) {
		// The listener's event list must really be an ArrayList of StatusObject for the cast and
		// the returned array to be valid.
		final ArrayList<StatusObject> eventIds = (ArrayList<StatusObject>) processListener.getEvents();
		return new Serializable[] { calendar, eventIds };
	}

	public Void deleteEvents(final Context context, final CountingProcessListener processListener, final Serializable[] params) {
		final AndroidCalendar calendar = this.getCalendar(params);
		final List<StatusObject> eventIds = this.getEvents(params);

		BaseProvider provider;
		// Local calendars go through an AccountProvider wrapper. Other calendars use the plain
		// resolver provider, taken here from the activity rather than from the passed context.
		if (calendar.isLocalCalendar()) {
			provider = new AccountProvider(BaseProvider.forResolver(context), calendar);
		} else {
			provider = BaseProvider.forResolver(this.getActivity());
		}
		final TagHandler tagHandler = TagHandler.create(null, calendar, provider, context);

		LockRefresher locker = null;

		try {
			ProcessLogger.logStart(ProcessLogger.PROCESSTYPE.ARCHIVE_DELETE, null, calendar);
            // A null listener means the task runs in the foreground, so a fresh counting listener
            // is created. Otherwise the caller's listener must be a CountingSink.
            if (processListener == null) {
                listener = new CountingProcessListener(this);
            } else {
                listener = processListener;
                ((CountingSink) processListener).setProgressTitle(context.getString(ResourceIds.delete_progress_message, calendar.getDisplayName()), ResourceIds.delete_progress_title);
            }
			locker = LockHelper.acquireLockWithListener("DELETE", context, calendar, listener);
			listener.onStart();
			listener.addCount(eventIds.size());
			// All delete and tag operations are collected first and applied in one applyBatch call
			// after the loop, so nothing is removed until every entry has been reported.
			final ArrayList operations = new ArrayList<>();
			for (final StatusObject eventId : eventIds) {
				operations.add(new QueryBuilder().setUri(Event.CONTENT_URI).whereEquals(Event._ID, eventId.getEventId()).build().toDeleteOperation(provider));
                // Each entry is reported with the state, count and exception it already carries
                // from the earlier run, before the batch has been applied.
                listener.onEventResult(ProcessListener.OPERATION.DELETE, eventId.getState(), eventId.getEventId(), (VEvent) eventId.getContent().getObject(), eventId.getContent().getValues(), eventId.getCount(), eventId.getException());
				tagHandler.addTagOperations(eventId.getEventId(), operations);
			}

			// If applyBatch throws, notifyChanged and logFinished are skipped, the finally block
			// still releases the lock, and handleError logs the failure.
			provider.applyBatch(AndroidCalendar.AUTHORITY, operations);
			CalendarManager.notifyChanged(context);
			ProcessLogger.logFinished(ProcessLogger.PROCESSTYPE.ARCHIVE_DELETE, null, calendar.getId(), listener.getSuccess());
		} finally {
			if (locker != null) {
				locker.cancel();
			}
		}
		return null;
	}

	protected void handleError(final Exception e, final Serializable[] params) {
		// The listener may still be null if the failure came before it was assigned; in that case
		// success is logged as null.
		ProcessLogger.logFailure(ProcessLogger.PROCESSTYPE.ARCHIVE_DELETE, null, e, this.listener != null ? this.listener.getSuccess() : null, this.getCalendar(params).getId());
        super.onError(e);
	}

	protected void showResult(final Void value) {
		// super.onSuccess is called explicitly, because this class's onSuccess(Object) forwards
		// here and would loop.
		super.onSuccess(value);
		final Context context = this.getContext();
        final Success success = listener.getSuccess();
		final LogReportListener logListener = new LogReportListener(this.getActivity(), "Support");
		final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
                // The details handler publishes the listener's events through a static setter and
                // then opens EventDisplayActivity.
                EventDisplayFragment.setComponentsList(listener.getEvents());
				context.startActivity(new Intent(context, EventDisplayActivity.class));
			}
		};
        DialogFactory.showSpannedDialog(SuccessPrinter.getFormattedSuccess(success, context, true), context, logListener, null, onClickListener);
	}

	public DeleteEventsTask(final Fragment fragment, final LoadingErrorView loadingView) {
		super(fragment, loadingView);
	}

	private AndroidCalendar getCalendar(final Serializable[] params) {
		return (AndroidCalendar) params[0];
	}

	private List<StatusObject> getEvents(final Serializable[] params) {
		return (ArrayList<StatusObject>) params[1];
	}

	protected Void deleteInBackground(Serializable[] params) {
		// Passing null makes deleteEvents create its own counting listener.
		return this.deleteEvents(this.getContext(), null, params);
	}

	@Override
	public Class getTaskClass() {
		return DeleteEventsTask.class;
	}

	@Override
	public Object executeTask(final Context context, final CountingProcessListener processListener, final Object params) {
		return this.deleteEvents(context, processListener, (Serializable[]) params);
	}

	@Override
	protected Object doInBackground(Object params) {
		return this.deleteInBackground((Serializable[]) params);
	}

	@Override
	protected void onErrorWithResult(final Exception exception, final Object attachment) {
		this.handleError(exception, (Serializable[]) attachment);
	}

	@Override
	protected void onSuccess(final Object result) {
		this.showResult((Void) result);
	}
}
