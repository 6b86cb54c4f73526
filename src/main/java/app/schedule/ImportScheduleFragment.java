/*
 * Edits or creates a scheduled import into the top calendar, combining a chosen data source,
 * interval, insert settings, network rules and a name. onViewCreated resolves the source adapter
 * and an optional existing schedule, binds the views and fills them through updateViews. The save
 * button runs a chain of checks, each of which can show a dialog: interval validation,
 * insert-settings validation, the attendee prompt, the read-access prompt and the empty-tag
 * prompt. Only then does persistSchedule copy the widget state into the schedule and hand it to
 * ImportScheduleTask. That task saves it in the background, asks JobService to reschedule, stores
 * the defaults and leaves the screen.
 */
package app.schedule;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.res.ids.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.calendar.task.DialogTask;
import app.support.DialogFactory;
import app.support.ViewClickGuard;
import app.fragments.BaseCalendarFragment;
import app.fragments.CalendarBaseFragment;
import app.fragments.FavoriteImportFragment;

import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.views.DataSourceView;
import tk.beldavio.ical.views.InsertSettingsView;
import tk.beldavio.ical.views.IntervalWidget;
import tk.beldavio.ical.views.NameView;
import tk.beldavio.ical.views.network.NetworkTypeWidget;

/**
 * The oneClick flag, read from the arguments, changes how the screen closes: it finishes the whole
 * activity instead of popping back. The schedule field is null when a new schedule is being
 * created, and that null picks the defaults branch in updateViews and startSave.
 */
public class ImportScheduleFragment extends BaseCalendarFragment implements View.OnClickListener, CalendarBaseFragment {
    private Preferences preferences;
    private boolean oneClick;
    private IntervalWidget intervalWidget;
    private InsertSettingsView insertSettingsView;
    private CredentialInputAdapter credentialInputAdapter;
    private View intervalButton;
    private DataSourceView dataSourceView;
    private Schedule schedule;
    private NetworkTypeWidget networkTypeWidget;
    private NameView nameView;

    /**
     * When the top calendar only has READ access, a dialog is shown first. Its positive callback
     * continues to the tag check, and its negative callback runs the main activity's back
     * listener, so nothing is saved. With any other access level the tag check runs directly.
     */
    private void checkAccessAndSave(final Schedule schedule) {
        if (getTopCalendar().getAccessLevel() == AndroidCalendar.AccessLevel.READ)
            DialogFactory.showDeleteCalendarDialog(getContext(), getTopCalendar(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkTagAndSave(schedule);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getMainActivity().getBackListener().onClick(null);
                }
            });
        else checkTagAndSave(schedule);
    }

    /**
     * Only non-local calendars with attendees enabled get the prompt. The second callback turns
     * attendees off and writes the configuration back into the view. That write-back is required
     * because checkTagAndSave reads the configuration from insertSettingsView again, not from this
     * local variable.
     */
    private void confirmImportSettings() {
        final ImportConfiguration importConfiguration = insertSettingsView.getImportConfiguration();
        if (!getTopCalendar().isLocalCalendar() && importConfiguration.getUseAttendees())
            DialogFactory.showYesNoOtherDialog(getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startSave();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    importConfiguration.setUseAttendees(false);
                    insertSettingsView.setImportConfiguration(importConfiguration);
                    startSave();
                }
            });
        else startSave();

    }

    /**
     * The configuration is attached to the schedule before any prompt, so it stays on the schedule
     * object even when the user takes a choice that does not save. A schedule whose getCalendar()
     * is null also counts as needing the prompt. Of the three choices, only the third saves; the
     * first opens the tag picker and the second hides the keyboard, and the user then has to press
     * save again.
     */
    private void checkTagAndSave(final Schedule schedule) {
        final ImportConfiguration importConfiguration = insertSettingsView.getImportConfiguration();
        schedule.setConfiguration(importConfiguration);
        //if user did not define tag, ask which tag should he select
        if (TextUtils.isEmpty(importConfiguration.getTag()) && (schedule.getCalendar() == null || schedule.getCalendar
                ().useCorrectTagMethod()))
            DialogFactory.showThreeOptions(getContext(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    insertSettingsView.showTagPicker();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    insertSettingsView.hideKeyboard();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    persistSchedule(schedule);
                }
            });
        else persistSchedule(schedule);
    }

    /**
     * The calendar arguments are added with the same boolean true that createScheduleArguments
     * passes. No "oneClick" key is written here, so onViewCreated falls back to false.
     */
    public static Bundle createArguments(AndroidCalendar calendar, BasicInputAdapter baseInputAdapter) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("adapter", baseInputAdapter);
        bundle.putAll(createArgs(calendar, true));

        return bundle;
    }

    /**
     * The showRemoteInput value is stored as the "oneClick" flag that onViewCreated reads.
     */
    public static Bundle createOneClickArguments(AndroidCalendar androidCalendar, BasicInputAdapter adapter,
                                                 boolean showRemoteInput) {
        Bundle bundle = createArguments(androidCalendar, adapter);
        bundle.putBoolean("oneClick", showRemoteInput);
        return bundle;
    }

    /**
     * No "adapter" entry is written here; onViewCreated takes the adapter from the schedule
     * instead.
     */
    public static Bundle createScheduleArguments(AndroidCalendar calendar, Schedule schedule) {
        Bundle bundle = new Bundle();
        bundle.putAll(BaseCalendarFragment.createArgs(calendar, true));
        bundle.putSerializable("schedule", schedule);

        return bundle;
    }

    /**
     * This method runs on first display and again after a new source is picked, so each widget is
     * refilled from the schedule, or from the preferences defaults, every time it runs.
     */
    private void updateViews() {
        dataSourceView.setCredentialInputAdapter(credentialInputAdapter);

        // Network options are hidden for sources of a known non-remote type
        networkTypeWidget.setVisibility(credentialInputAdapter == null || credentialInputAdapter.getType() == null ||
                                                credentialInputAdapter.getType()
                                                        .isRemote() ?
                                                View.VISIBLE :
                                                View.GONE);


        if (schedule != null) {
            // The same 600000 second argument is used in both branches.
            intervalWidget.applyInterval(schedule.getInterval(), 10 * 60 * 1000);
            insertSettingsView.populate(this, schedule.getReminders(), schedule.getImportConfiguration(), false,
                                        false, false);
            networkTypeWidget.configure(schedule.getNetworkType(), schedule.getNetworkPinning(), this);
            nameView.setName(schedule.getName());
        } else {
            // For a new schedule, purge and delete-file-after-import are forced off whatever the
            // stored default says. The network type starts at ALL with no pinned networks, and the
            // name view is left untouched.
            final ImportConfiguration importConfiguration = preferences.getDefaultImportSettings();
            importConfiguration.setPurge(false);
            importConfiguration.setDeleteFileAfterImport(false);
            networkTypeWidget.configure(NetworkTypeWidget.NETWORK_TYPE.ALL, null, this);

            intervalWidget.applyInterval(preferences.getDefaultPlanInterval(), 10 * 60 * 1000);
            insertSettingsView.populate(this, preferences.getDefaultReminders(), importConfiguration, false, false,
                                        false);
        }

        insertSettingsView.setInputType(credentialInputAdapter != null ? credentialInputAdapter.getType() : null);
    }

    /**
     * This runs for both new and existing schedules, so an edited schedule also has its type
     * forced to IMPORT and its calendar id set to the current top calendar.
     */
    private void persistSchedule(Schedule schedule) {
        schedule.setAdapter(credentialInputAdapter);
        schedule.setType(Schedule.TYPE.IMPORT);
        schedule.setCalendarId(getTopCalendar().getId());
        // Turning reminders off stores null rather than an empty list.
        if (insertSettingsView.isReminderEnabled())
            schedule.setReminders(insertSettingsView.getReminders());
        else
            schedule.setReminders(null);

        schedule.setInterval(intervalWidget.getInterval());
        schedule.setNetworkType(networkTypeWidget.getNetworkType());
        schedule.setNetworkPinning(networkTypeWidget.getPinnedNetworks());
        schedule.setName(nameView.getName());
        new ImportScheduleTask().start(schedule);
    }

    /**
     * This is called only after a successful save, so the next new import starts with the interval
     * and reminders that were just used.
     */
    private void saveDefaults() {
        preferences.setDefaultPlanInterval(intervalWidget.getInterval());
        if (insertSettingsView.isReminderEnabled())
            preferences.setDefaultReminders(insertSettingsView.getReminders());
        else preferences.setDefaultReminders(null);
    }

    /**
     * A new schedule gets its notification, error-notification, ignore-404 and overview flags from
     * the preferences in that constructor order.
     */
    private void startSave() {
        if (schedule != null) checkAccessAndSave(schedule);
        else
            checkAccessAndSave(new Schedule(preferences.useNotifications(), preferences.useErrorNotifications(),
                                            preferences.ignore404(), preferences.isStoreOverviewPlannedImport()));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The network widget gets the first chance at the result; when it reports the request as
        // its own, super is skipped.
        if (!networkTypeWidget.onRequestPermissionsResult(requestCode, permissions, grantResults))
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The adapter is saved because the user can replace it through the picker. onViewCreated
        // restores it last, so it wins over both the arguments and the schedule.
        outState.putSerializable("adapter", credentialInputAdapter);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        preferences = PreferencesGen.getInstance(getActivity());
        oneClick = getArguments().getBoolean("oneClick", false);
        // The adapter is resolved in order of priority: argument, then the existing schedule's
        // adapter, then saved instance state, with each later source overwriting the earlier one.
        credentialInputAdapter = (CredentialInputAdapter) getArguments().getSerializable("adapter");

        schedule = (Schedule) getArguments().getSerializable("schedule");

        if (schedule != null) credentialInputAdapter = schedule.getAdapter();
        if (savedInstanceState != null && savedInstanceState.containsKey("adapter"))
            credentialInputAdapter = (CredentialInputAdapter) savedInstanceState.getSerializable("adapter");

        dataSourceView = (DataSourceView) view.findViewById(ViewIds.dataSource);
        intervalWidget = (IntervalWidget) view.findViewById(ViewIds.interval);
        networkTypeWidget = (NetworkTypeWidget) view.findViewById(ViewIds.networkType);

        insertSettingsView = (InsertSettingsView) view.findViewById(ViewIds.insertSettings);
        dataSourceView.setOnClickListener(this);
        // The save button is stored in intervalButton; onClick compares against it to start the
        // save chain.
        intervalButton = view.findViewById(ViewIds.save);
        intervalButton.setOnClickListener(this);

        nameView = (NameView) view.findViewById(ViewIds.name);
        updateViews();
    }

    @Override
    public void cancelFragment() {
        // A one-click entry finishes the host activity rather than returning to a previous
        // fragment.
        if (oneClick) getActivity().finish();
        else super.cancelFragment();
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    protected String getTitle() {
        return getString(StringIds.importScheduleTitle);
    }

    @Override
    public void onClick(View v) {

        // The debounce runs before either branch, so both the save button and the source picker
        // are guarded.
        ViewClickGuard.debounceClick(v);
        // The interval is validated first and insertSettingsView.validate() second; a failure in
        // either stops the chain before any dialog for saving appears.
        if (v == intervalButton) intervalWidget.validate(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (insertSettingsView.validate()) confirmImportSettings();
            }
        });
        else if (v == dataSourceView) {
            Bundle argument = FavoriteImportFragment.createArguments(false, getTopCalendar(), true,
                                                                     credentialInputAdapter);
            // Request code 917 ties this launch to the matching case in onActivityResult.
            getMainActivity().startFragmentNow(FavoriteImportFragment.class, argument, 917, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The network widget handles its own results first and returns true for them.
        if (networkTypeWidget.handleActivityResult(requestCode, resultCode, data)) return;

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 917:
                // The picked source arrives under the "inputprovider" extra. updateViews then
                // refreshes the network visibility and input type, and also refills the other
                // widgets from the schedule or the defaults.
                credentialInputAdapter = (CredentialInputAdapter) data.getExtras().getSerializable("inputprovider");
                updateViews();
                return;

            }
        }
        // Results that are not OK, or not 917, fall through to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedinstancestate) {
        View importsettings = inflater.inflate(LayoutIds.importSchedule, container, false);

        return importsettings;
    }

    /**
     * The save runs through DialogTask. doInBackground writes to the database, and onSuccess
     * receives the stored Schedule returned by Database.saveSchedule, not the object that was
     * passed in.
     */
    private class ImportScheduleTask extends DialogTask {
        private ImportScheduleTask() {
            super(ImportScheduleFragment.this, ImportScheduleFragment.this.getContentView());
        }

        /**
         * EncryptionMasterPasswordException from the database is passed up to DialogTask rather
         * than handled here.
         */
        protected Schedule saveSchedule(Schedule schedule) throws EncryptionMasterPasswordException {
            return Database.getInstance(getContext()).saveSchedule(schedule);
        }

        @Override
        protected Object doInBackground(Object o) throws EncryptionMasterPasswordException {
            return saveSchedule((Schedule) o);
        }

        @Override
        protected void onSuccess(Object result) {
            onScheduleSaved((Schedule) result);
        }

        /**
         * JobService is given the returned schedule's next sync time, so the job is rescheduled
         * from the stored state. With oneClick a toast confirms the save before the activity
         * closes; otherwise the user returns to ImportSettingsFragment.
         */
        protected void onScheduleSaved(Schedule schedule) {
            super.onSuccess(schedule);
            JobService.requestRetrigger("FinImpSched", getContext(), JobService
                    .createWhoFromSchedule(schedule).setNextSync(schedule.getNextSync()));
            saveDefaults();
            if (oneClick) {
                Toast.makeText(getContext(), StringIds.scheduleSaved, Toast.LENGTH_LONG).show();
                ImportScheduleFragment.this.cancelFragment();
            } else navigateBackTo(ImportSettingsFragment.class);
        }
    }
}
