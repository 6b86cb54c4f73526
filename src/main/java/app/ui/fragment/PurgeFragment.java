/*
 * Provides a screen with a single confirm button for purging the events of the current top
 * calendar. Clicking it opens an OK/Cancel dialog that names that calendar. Choosing OK passes
 * three things to startProcessing: a PurgeEventsTask bound to this fragment, the calendar in
 * serializable form, and a fragment stack. createProcessors registers a factory for the same task
 * class. That factory and the OK handler both build the task through the static
 * delegatePurgeHelper, so both paths construct it the same way.
 */
package app.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.calendar.task.PurgeEventsTask;

import app.fragments.CalendarBaseFragment;
import app.fragments.BaseCalendarFragment;
import app.fragments.ProcessingFragment;

import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import app.support.DialogFactory;
import app.support.ViewClickGuard;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import processing.detached.ServiceTransmitter;

import tk.beldavio.ical.model.models.AndroidCalendar;

import navigation.FragmentStackBuilder;

/**
 * Screen for manually purging the events of a calendar.
 */
public class PurgeFragment extends ProcessingFragment implements View.OnClickListener, CalendarBaseFragment {

    /**
     * The Constant LOG.
     */
    private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.PurgeActivity");

    /**
     * The Purge confirm button.
     */
    private View purgeConfirmButton;

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    protected String getTitle() {
        return getString(ResourceIds.purgeTitle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(StringIds.purgeLayout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The button reference is kept so onClick can match the clicked view by identity.
        purgeConfirmButton = view.findViewById(ViewIds.purgeConfirmButton);
        purgeConfirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The debounce runs for every clicked view, before the view is checked against the confirm
        // button.
        ViewClickGuard.debounceClick(v);

        if (v == purgeConfirmButton) {
            // The calendar is read when the button is clicked, not when OK is pressed, and is
            // captured as final for the dialog listener. It must be non-null here, because its
            // display name is read for the message.
            final AndroidCalendar calendar = this.getTopCalendar();

            DialogFactory.showOkCancelDialog(this.getContext(),
                            getString(ResourceIds.purgeDialogTitle),
                            getString(ResourceIds.purgeDialogMessage, calendar.getDisplayName()),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The static delegates let this anonymous listener reach the
                                    // private builders through an explicit fragment reference.
                                    PurgeFragment.this.startProcessing(delegatePurgeHelper(PurgeFragment.this),
                                            PurgeEventsTask.asSerializable(calendar),
                                            getConfirmDialog(PurgeFragment.this));
                                }
                            },
                            null);
        }
    }

    /**
     * return the next screens the user will see after the purge process.
     * @return the return result
     */
    private FragmentStackBuilder buildConfirmDialog() {
        // Both the base and the top calendar go into the arguments, so the re-created purge screen
        // keeps the same calendar context.
        final Bundle bundle = BaseCalendarFragment.putCalendars(
                new Bundle(), getBaseCalendar(), getTopCalendar());

        // Order matters: ToolsFragment is added first, then PurgeFragment with its arguments, so
        // the purge screen ends up above the tools screen.
        return new FragmentStackBuilder()
                .addFragment(ToolsFragment.class)
                .addFragmentWithArgs(PurgeFragment.class, bundle);
    }

    /**
     * Get purge helper task.
     * @param fragment the fragment itself.
     * @return the purge task
     */
    static PurgeEventsTask delegatePurgeHelper(PurgeFragment fragment) {
        return fragment.createPurgeHelper();
    }

    /**
     * return the next screens the user will see after the purge process.
     * @param fragment the parent fragment
     * @return the return result
     */
    static FragmentStackBuilder getConfirmDialog(PurgeFragment fragment){
        return fragment.buildConfirmDialog();
    }

    @Override
    protected ServiceTransmitter.TransmitterTask[] createProcessors() {
        // One processor is registered, keyed by PurgeEventsTask.class. Its createTask builds a new
        // helper on every call.
        return new ServiceTransmitter.TransmitterTask[]{
                new ServiceTransmitter.TransmitterTask(PurgeEventsTask.class) {

                    @Override
                    public Object createTask() {
                        return PurgeFragment.delegatePurgeHelper(PurgeFragment.this);
                    }
                }
        };
    }

    /**
     * Factory method for this fragment to create a purge task.
     *
     * @return The task object
     */
    private PurgeEventsTask createPurgeHelper() {
        // The task receives this fragment and its current content view.
        return new PurgeEventsTask(this, this.getContentView());
    }
}
