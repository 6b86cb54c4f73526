/*
 * Imports a list of events into an Android calendar and then shows a result dialog. Callers pack
 * the source adapter, destination calendar, event list, import configuration and silent flag into
 * a Serializable array with buildParams, and the static getters read those fixed positions back.
 * Work runs either through doInBackground, which counts with a fresh CountingProcessListener
 * stored in listener, or through executeTask with a listener supplied from outside. Both paths
 * hand the same inputs to an InsertProcessor. They take events from the parsed calendar when
 * setCalendar was called and from the adapter otherwise. Subclasses can react to the dialog's
 * buttons by overriding onDialogShown.
 */
package app.calendar.task;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.fortuna.ical4j.model.Calendar;

import app.resources.DimenIds;
import app.resources.ResourceIds;

import progress.CountingSink;

import app.provider.proxy.BaseProvider;

import app.support.DialogFactory;
import app.support.HtmlUtils;
import app.support.LogReportListener;

import app.ui.loading.LoadingErrorView;

import tk.beldavio.ical.EventDisplayActivity;
import tk.beldavio.ical.MainActivity;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.printers.SuccessPrinter;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.InsertProcessor;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tools.Success;

public abstract class AbstractImportTask extends ProcessingTask {

    /**
     * Parsed iCalendar source, set only through setCalendar; when non-null, both processing paths
     * import from it instead of from the adapter at params[0].
     */
    private Calendar calendar;

    /**
     * The fixed layout is adapter, destination, events, options and silent at indexes 0 to 4, and
     * any extra values follow from index 5, so two extras give an array of length 7. A null or
     * empty varargs array adds nothing.
     */
    public static Serializable[] buildParams(final CredentialInputAdapter adapter,
                                             final AndroidCalendar destAdapter, final ArrayList events, final ImportConfiguration options, final boolean silent, final Serializable... additionalParams) {
        final List<Serializable> parameters = Lists.newArrayList(new Serializable[]{adapter, destAdapter, events, options, silent});
        if (additionalParams != null && additionalParams.length > 0) {
            parameters.addAll(Lists.newArrayList(additionalParams));
        }
        return parameters.toArray(new Serializable[parameters.size()]);
    }

    /**
     * Builds the summary text from the listener's Success and, when e is non-null, appends the
     * exception message in the error colour. The text is shown with a log-report handler, a close
     * handler and a details handler.
     */
    private void showResultDialog(final Serializable result, final Serializable[] parameters, final Exception e) {
        final MainActivity activity = (MainActivity) this.getActivity();

        final Success success = this.listener.getSuccess();
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                AbstractImportTask.this.onDialogShown(activity, isSilent(parameters));
            }
        };

        // After sending the log report it also runs the close handler, so onDialogShown fires for
        // this button as well.
        final LogReportListener logListener = new LogReportListener(this.getActivity(), "Support") {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                super.onClick(dialog, which);
                onClickListener.onClick(dialog, which);
            }
        };

        final DialogInterface.OnClickListener detailsListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The event list is handed over through a static setter before the activity
                // starts, because the Intent carries no extras.
                EventDisplayFragment.setComponentsList(listener.getEvents());
                AbstractImportTask.this.getContext().startActivity(new Intent(activity, EventDisplayActivity.class));
            }
        };

        final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(SuccessPrinter.getFormattedSuccess(success, activity));
        if (e != null) {
            // start marks where the error text begins, so only the appended part gets the colour
            // span.
            int start = spannableStringBuilder.length();
            spannableStringBuilder.append(HtmlUtils.fromHtml("<br><br>" + activity.getString(ResourceIds.error_details, ExceptionToString.getErrorMessage(e, activity))));
            spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, DimenIds.error_text)), start, spannableStringBuilder.length(), 0);
        }
        DialogFactory.showSpannedWarningDialog(spannableStringBuilder, activity, logListener, onClickListener, detailsListener);
    }

    /**
     * External entry used by executeTask: progress goes to the caller's listener and this.listener
     * is not assigned here. The return value is always null.
     */
    public Serializable processCalendar(final Context context, final CountingProcessListener processListener, final Serializable[] params) {
        final ImportConfiguration importOptions = getConfiguration(params);

        // The given listener must be a CountingSink, because showStartMessage
        // casts it.
        this.showStartMessage(getCalendar(params), context, processListener);
        final InsertProcessor processor = new InsertProcessor(context, BaseProvider.forResolver(this.getContext()), processListener);

        if (this.calendar != null) {
            processor.importFromCalendar(getCalendar(params), this.calendar, getEventList(params), importOptions);
        } else {
            processor.importFromAdapter(getCalendar(params), getAdapter(params), getEventList(params), importOptions);
        }
        return null;
    }

    /**
     * Background path: replaces this.listener with a new counting listener before importing, so
     * getSuccess and the result dialog read the counts of this run. Always returns null.
     */
    protected Serializable processInBackground(final Serializable[] params) {
        final ImportConfiguration options = getConfiguration(params);

        this.listener = new CountingProcessListener(this);
        final InsertProcessor processor = new InsertProcessor(this.getContext(), BaseProvider.forResolver(this.getContext()), this.listener);

        if (this.calendar != null) {
            processor.importFromCalendar(getCalendar(params), this.calendar, getEventList(params), options);
        } else {
            processor.importFromAdapter(getCalendar(params), getAdapter(params), getEventList(params), options);
        }
        return null;
    }

    protected void onError(final Exception e, final Serializable[] params) {
        // A partial summary is shown only when at least one event was recorded, and the loader is
        // reset before the dialog appears. Otherwise the superclass's generic error handling runs.
        if (this.listener != null && this.listener.getEvents() != null && !this.listener.getEvents().isEmpty()) {
            getLoader().reset();
            this.showResultDialog(null, params, e);
        } else {
            super.onError(e);
        }
    }

    /**
     * Does nothing; errors in this class are handled by onError(Exception, Serializable[]), which
     * calls the superclass version directly.
     */
    @Override
    protected void onError(final Exception e) {
    }

    protected void onSuccess(final Serializable value, final Serializable[] params) {
        // Calls the superclass method explicitly, because this class's own onSuccessWithResult
        // forwards to onSuccess and calling it here would recurse.
        super.onSuccessWithResult(value, params);
        this.showResultDialog(value, params, null);
    }

    protected AbstractImportTask(final Fragment fragment, final LoadingErrorView loadingView) {
        super(fragment, loadingView);
    }

    /**
     * Each getter casts a fixed index of the buildParams layout, so an array built any other way
     * fails with ClassCastException.
     */
    public static CredentialInputAdapter getAdapter(final Serializable[] params) {
        return (CredentialInputAdapter) params[0];
    }

    public static AndroidCalendar getCalendar(final Serializable[] params) {
        return (AndroidCalendar) params[1];
    }

    public static ImportConfiguration getConfiguration(final Serializable[] params) {
        return (ImportConfiguration) params[3];
    }

    private static ArrayList getEventList(final Serializable[] params) {
        return (ArrayList) params[2];
    }

    /**
     * params[4] must hold a non-null Boolean, since unboxing null throws NullPointerException.
     */
    protected static boolean isSilent(final Serializable[] params) {
        return (Boolean) params[4];

    }

    @Override
    public void onStart() {
        this.showLoadingText(ResourceIds.loading_events);
    }

    /**
     * @return the success
     */
    public Success getSuccess() {
        // Depends on this.listener having been assigned, as processInBackground does.
        return this.listener.getSuccess();
    }

    /**
     * Hook run when the result dialog's close or log-report button is pressed; the base version
     * does nothing.
     */
    protected void onDialogShown(final MainActivity activity, final boolean silent) {
    }

    @Override
    public final Class getTaskClass() {
        // Final and fixed to the abstract class, so every subclass reports the same task class.
        return AbstractImportTask.class;
    }

    /**
     * @param calendar the calendar to set
     */
    public void setCalendar(final Calendar calendar) {
        this.calendar = calendar;
    }

    /**
     * Sets the progress title, naming the destination calendar's display name, before any event is
     * processed.
     */
    protected void showStartMessage(final AndroidCalendar destAdapter, final Context context, final CountingProcessListener processListener) {
        ((CountingSink) processListener).setProgressTitle(context.getString(ResourceIds.import_progress_message, destAdapter.getDisplayName()), ResourceIds.import_progress_title);
    }

    @Override
    public Object executeTask(final Context context, final CountingProcessListener processListener, final Object params) {
        // BackgroundTask entry: params must be the Serializable array produced by buildParams.
        return this.processCalendar(context, processListener, (Serializable[]) params);
    }

    @Override
    protected Object doInBackground(final Object params) {
        return this.processInBackground((Serializable[]) params);
    }

    @Override
    protected void onErrorWithResult(final Exception exception, final Object attachment) {
        this.onError(exception, (Serializable[]) attachment);
    }

    @Override
    protected void onSuccessWithResult(final Object result, final Object attachment) {
        this.onSuccess((Serializable) result, (Serializable[]) attachment);
    }

}
