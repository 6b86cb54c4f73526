/*
 * Collects import settings for an already chosen calendar source and runs the import, preview or
 * one-click setup. Import goes through two optional confirmation dialogs (read-only target, then
 * attendees on a non-local calendar) before importCalendarFrom saves the settings and starts a
 * detached task via ProcessingFragment.startProcessing. When the filter checkbox is ticked, the
 * calendar is first parsed and shown in EventDisplayFragment, and the chosen event ids come back
 * in onActivityResult as a UID filter for the same tasks. Every path reads its ImportConfiguration
 * fresh from the settings view through getImportConfiguration, so changes made in the view take
 * effect on the next call. A one-click call with stored one-click settings starts the whole chain
 * automatically from onViewCreated.
 */
package app.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fortuna.ical4j.model.Calendar;

import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import app.calendar.task.AbstractImportTask;
import app.calendar.task.CalendarLoader;
import app.calendar.task.ImportCalendarTask;

import app.support.CalendarTools;
import app.support.DialogFactory;
import app.support.ViewClickGuard;

import app.tasks.FragmentChecker;

import app.ui.loading.LoadingErrorView;

import calendar.manager.CalendarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import processing.detached.ServiceTransmitter;

import navigation.FragmentStackBuilder;

import tk.beldavio.ical.MainActivity;
import tk.beldavio.ical.EventDisplayActivity;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.views.InsertSettingsView;

public class InsertFragment extends ProcessingFragment implements View.OnClickListener, CalendarBaseFragment {
    private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.InsertFragment");

    private InsertSettingsView settingsView;

    private View importButton;
    private View previewButton;
    private View oneClickButton;

    private CheckBox optionCheckBox;

    /**
     * The source from the "input" argument; it is dereferenced in onViewCreated, so the argument
     * must be present.
     */
    private CredentialInputAdapter inputAdapter;

    private Preferences preferences;

    private boolean oneClickCall;
    /**
     * From the "streamProcessing" argument; copied into every configuration by
     * getImportConfiguration. FavoriteImportFragment sets it when only the connection was tested.
     */
    private boolean streamProcessing;

    public InsertFragment() {

    }

    public static Bundle createArguments(BasicInputAdapter inputAdapter, AndroidCalendar calendar, boolean streamProcessing) {
        Bundle args = new Bundle();
        args.putSerializable("input", inputAdapter);
        args.putBoolean("streamProcessing", streamProcessing);

        return args;
    }

    public static Bundle createOneClickArguments(CredentialInputAdapter inputAdapter, AndroidCalendar calendar, boolean oneClickCall, boolean useMainPanel, boolean streamProcessing) {
        Bundle bundle = createArguments(inputAdapter, calendar, streamProcessing);
        bundle.putBoolean("oneClickCall", oneClickCall);
        bundle.putBoolean("useMainLoadingPanel", useMainPanel);

        return bundle;
    }

    /**
     * Back stack the detached task can rebuild: a root FavoriteImportFragment holding the same
     * source, then this fragment with a copy of its current arguments.
     */
    private FragmentStackBuilder createSessionBuilder(CredentialInputAdapter adapter) {
        FragmentStackBuilder backstackBuilder = new FragmentStackBuilder()
                .addFragmentWithArgs(FavoriteImportFragment.class, FavoriteImportFragment.createArguments(true, getTopCalendar(), false, adapter))
                .addFragmentWithArgs(InsertFragment.class, new Bundle(getArguments()));

        return backstackBuilder;
    }

    /**
     * Returns null, not an empty list, when reminders are off; the task parameters carry that
     * null.
     */
    private ArrayList getSelectedReminders() {
        ArrayList reminders = null;
        if (settingsView.isReminderEnabled()) {
            reminders = settingsView.getReminders();
        }

        return reminders;
    }

    /**
     * Stream processing, error recovery (always on) and event filtering are forced over whatever
     * the settings view holds, so saved settings always record these three values as chosen here.
     */
    private ImportConfiguration getImportConfiguration() {
        ImportConfiguration configuration = settingsView.getImportConfiguration();
        configuration.setUseStreamProcessing(streamProcessing);
        configuration.setUseErrorRecovery(true);
        configuration.setUseFilterEvents(optionCheckBox.isChecked());

        return configuration;
    }

    private void saveDefaultSettings() {
        // Save chosen reminder time to preferences.
        if (settingsView.isReminderEnabled()) {
            preferences.setDefaultReminders(settingsView.getReminders());
        } else {
            preferences.setDefaultReminders(null);
        }

        // Saved through getImportConfiguration, so the stored defaults include the forced stream,
        // recovery and filter flags.
        preferences.setDefaultImportSettings(getImportConfiguration());
    }

    /**
     * Turns one-click import on and stores its auto-close choice, configuration, reminders (null
     * when disabled) and the current top calendar, which startOneClickImport later looks up.
     */
    private void saveOneClickSettings() {
        preferences.setUseOneClickImport(true);
        preferences.setOneClickAutoClose(settingsView.isSubToggleChecked());

        preferences.setOneClickSettings(getImportConfiguration());

        if (settingsView.isReminderEnabled()) {
            preferences.setOneClickReminders(settingsView.getReminders());
        } else {
            preferences.setOneClickReminders(null);
        }

        preferences.setOneClickCalendar(getTopCalendar());
    }

    /**
     * For an unlicensed user the prompt counter is incremented every time; when preferences say to
     * show the prompt, continuing waits for the dialog's cancel button, otherwise it continues at
     * once. finish false never continues.
     */
    private void checkBuyAndFinish(boolean finish, MainActivity mainActivity) {
        if (!mainActivity.isLicensed()) {
            if (preferences.showBuyDialog()) {
                DialogFactory.showPremiumPromptWithCancel(mainActivity,
                        mainActivity.createPremiumListener(),
                        mainActivity.createDonateListener(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (finish) {
                                    mainActivity.continueAction();
                                }
                            }
                        });

                preferences.incrementBuyDialog();

            } else {
                preferences.incrementBuyDialog();

                if (finish) {
                    mainActivity.continueAction();
                }
            }
        } else if (finish) {
            mainActivity.continueAction();
        }
    }

    /**
     * Parses the whole calendar, hands its VEVENT components to EventDisplayFragment through a
     * static setter, then opens that fragment for a result under requestCode (101 for import, 102
     * for one-click subscription) so onActivityResult can finish the job.
     */
    private void importAndShowEvents(CredentialInputAdapter adapter, final int requestCode) {
        new CalendarLoader(this, getContentView(), getImportConfiguration()) {
            @Override
            public void onSuccess(Calendar result) {
                onCalendarParsed(result);
            }

            public void onCalendarParsed(Calendar calendar) {
                super.onSuccess(calendar);

                EventDisplayFragment.setCalendarComponents(calendar.getComponents("VEVENT"));

                InsertFragment.this.getMainActivity().startFragmentNow(EventDisplayFragment.class,
                        EventDisplayFragment.createInScheduleArgs(true), requestCode, true);
            }
        }.start2(adapter);
    }

    private void importCalendarFrom(CredentialInputAdapter adapter) {
        // The toggle decides whether this run's settings become the one-click settings or the
        // default settings.
        boolean startOneClick = settingsView.isToggleChecked();

        if (startOneClick) {
            saveOneClickSettings();
        } else {
            saveDefaultSettings();
        }

        if (optionCheckBox.isChecked()) {
            importAndShowEvents(inputAdapter, 101);
        } else {
            // The task parameters carry startOneClick and a fresh configuration; the back stack
            // builder lets the detached task reopen this flow.
            startProcessing(createImportTask(), AbstractImportTask.buildParams(adapter,
                    getTopCalendar(), getSelectedReminders(), getImportConfiguration(), startOneClick), createSessionBuilder(adapter));
        }
    }

    /**
     * Same as importCalendarFrom but with ImportCalendarTask and no reminders, and it saves no
     * settings.
     */
    private void importSubscription(CredentialInputAdapter adapter) {
        if (optionCheckBox.isChecked()) {
            importAndShowEvents(inputAdapter, 102);
        } else {
            startProcessing(new ImportCalendarTask(this, getContentView()), ImportCalendarTask.buildParams(adapter, getTopCalendar(), getImportConfiguration()), createSessionBuilder(adapter));
        }
    }

    @Override
    protected ServiceTransmitter.TransmitterTask[] createProcessors() {
        return new ServiceTransmitter.TransmitterTask[]{
                new ServiceTransmitter.TransmitterTask(AbstractImportTask.class) {
                    @Override
                    public AbstractImportTask createTask() {
                        return createImportTask();
                    }
                },
                new ServiceTransmitter.TransmitterTask(ImportCalendarTask.class) {
                    @Override
                    public ImportCalendarTask createTask() {
                        return new ImportCalendarTask(InsertFragment.this, InsertFragment.this.getContentView());
                    }
                },

        };
    }

    /**
     * Preview: same parse as importAndShowEvents, but opens a separate EventDisplayActivity with
     * no result expected.
     */
    private void importAndOpenEvents(CredentialInputAdapter adapter) {
        new CalendarLoader(this, getContentView(), getImportConfiguration()) {
            @Override
            public void onSuccess(Calendar result) {
                onCalendarParsed(result);
            }

            public void onCalendarParsed(Calendar calendar) {
                super.onSuccess(calendar);
                EventDisplayFragment.setCalendarComponents(calendar.getComponents("VEVENT"));

                startActivity(new Intent(InsertFragment.this.getMainActivity(), EventDisplayActivity.class));
            }
        }.start2(adapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        preferences = PreferencesGen.getInstance(getActivity());
        inputAdapter = (CredentialInputAdapter) getArguments().getSerializable("input");
        oneClickCall = getArguments().getBoolean("oneClickCall", false);
        streamProcessing = getArguments().getBoolean("streamProcessing", false);

        importButton = view.findViewById(ViewIds.insert_import_button);
        oneClickButton = view.findViewById(ViewIds.insert_one_click_button);
        previewButton = view.findViewById(ViewIds.insert_preview_button);
        optionCheckBox = (CheckBox) view.findViewById(ViewIds.insert_filter_events);

        if (isInSchedule()) {
            optionCheckBox.setChecked(false);
            optionCheckBox.setVisibility(View.GONE);
        }

        settingsView = (InsertSettingsView) view.findViewById(ViewIds.insert_settings);
        settingsView.setInputType(inputAdapter.getType());

        importButton.setOnClickListener(this);
        oneClickButton.setOnClickListener(this);
        previewButton.setOnClickListener(this);

        // The automatic one-click start is skipped when ProcessingFragment has saved processor
        // state, so a recreated fragment resumes the running task instead of starting a second
        // import.
        if (oneClickCall && preferences.useOneClickImport() && !ServiceTransmitter.hasSavedState(getArguments(), savedInstanceState)) {
            ImportConfiguration importConfiguration = preferences.getOneClickSettings();
            // The filter checkbox is never restored as ticked in schedule mode, where it is
            // hidden.
            optionCheckBox.setChecked(importConfiguration.getUseFilterEvents() && !isInSchedule());
            settingsView.populate(this, preferences.getOneClickReminders(), importConfiguration, true, true, preferences.isOneClickAutoClose());
            startOneClickImport();
        } else {
            ImportConfiguration importConfiguration = preferences.getDefaultImportSettings();
            optionCheckBox.setChecked(importConfiguration.getUseFilterEvents() && !isInSchedule());

            // Purge and delete-after-import are cleared on the stored defaults before display, so
            // a manual import starts with both off.
            importConfiguration.setPurge(false);
            importConfiguration.setDeleteFileAfterImport(false);
            settingsView.populate(this, preferences.getDefaultReminders(), importConfiguration, oneClickCall, false, false);
        }

        // When FavoriteImportFragment used the ad view as its loading panel it skipped resetting
        // it; this resets it once this screen is shown.
        if (getArguments().getBoolean("useMainLoadingPanel", false)) {
            getMainActivity().getAdView().reset();
        }
    }

    private void startOneClickImport() {
        final LoadingErrorView view = getContentView();

        // A stored id of 0 means no lookup and no automatic import; otherwise calendars are loaded
        // and the id searched among them.
        final long oneClickCalendar = preferences.getOneClickCalendar();

        if (oneClickCalendar != 0)
            getController().requestCalendarsForView(new CalendarManager.CalendarListener() {
                @Override
                public void onCalendarsLoaded(List calendars) {
                    AndroidCalendar calendar = CalendarTools.findCalendarInList(oneClickCalendar, calendars);

                    if (calendar != null) {
                        // The found calendar becomes the target before the confirmation chain,
                        // which reads it through getTopCalendar.
                        setTopCalendar(calendar);

                        LOG.info("Autoimport starting.");
                        confirmReadOnlyImport(inputAdapter);
                    } else {
                        LOG.info("Cannot start autoimport, calendar not there!");
                    }
                }
            }, view, new FragmentChecker(this));
    }

    private void confirmReadOnlyImport(final CredentialInputAdapter adapter) {
        // Only READ access triggers the dialog: the first listener continues to the next check,
        // the second runs the activity's cancel listener. Other access levels go straight on.
        if (getTopCalendar().getAccessLevel() == AndroidCalendar.AccessLevel.READ) {
            DialogFactory.showDeleteCalendarDialog(getContext(), getTopCalendar(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirmRemoteImport(adapter);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getMainActivity().getCancelListener().onClick(null);
                }
            });
        } else {
            confirmRemoteImport(adapter);
        }
    }

    private void confirmRemoteImport(final CredentialInputAdapter adapter) {
        final ImportConfiguration configuration = getImportConfiguration();

        // The dialog appears only for a non-local calendar with attendees enabled; the first
        // listener imports as configured, the second turns attendees off first.
        if (!getTopCalendar().isLocalCalendar() && configuration.getUseAttendees()) {
            DialogFactory.showYesNoOtherDialog(getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    importCalendarFrom(adapter);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    configuration.setUseAttendees(false);
                    // Needed for the change to stick: importCalendarFrom rebuilds the
                    // configuration from the settings view, so editing only the local copy would
                    // be lost.
                    settingsView.setImportConfiguration(configuration);
                    importCalendarFrom(adapter);
                }
            });
        } else {
            importCalendarFrom(adapter);
        }
    }

    @Override
    public void onClick(View view) {
        // Import and preview both require canImport; preview skips the confirmation dialogs and
        // saves no settings.
        ViewClickGuard.debounceClick(view);

        if (view == importButton || view == previewButton) {
            if (canImport()) {
                settingsView.hideKeyboard();

                if (view == importButton) {
                    confirmReadOnlyImport(inputAdapter);
                } else {
                    importAndOpenEvents(inputAdapter);
                }
            }
        } else if (view == oneClickButton) {
            showOneClickDialog();
        }
    }

    /**
     * False only when reminders are on and fail validation; e.g. reminders off gives true without
     * validating.
     */
    public boolean canImport() {
        return !(settingsView.isReminderEnabled() && !settingsView.validate());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from the event list opened by importAndShowEvents; a cancelled result does
        // nothing.
        if (requestCode == 101 || requestCode == 102) {
            if (resultCode == Activity.RESULT_OK) {
                ImportConfiguration configuration = getImportConfiguration();
                Set<Integer> set = new HashSet<>();

                // A missing "selection" extra and an empty array give the same empty set, which
                // shows a toast and stops without importing.
                if (data != null && data.hasExtra("selection")) {
                    for (int i : data.getIntArrayExtra("selection")) {
                        set.add(i);
                    }
                }

                if (set.isEmpty()) {
                    Toast.makeText(getContext(), ResourceIds.insert_nothing_selected, Toast.LENGTH_LONG).show();

                    return;
                }

                // The selected ids become the UID filter on a freshly read configuration; 101
                // resumes the insert import with reminders, 102 the subscription import.
                configuration.setUidFilter(set);

                if (requestCode == 101) {
                    startProcessing(createImportTask(), AbstractImportTask.buildParams(inputAdapter,
                            getTopCalendar(), getSelectedReminders(), configuration, oneClickCall), createSessionBuilder(inputAdapter));
                } else {
                    startProcessing(new ImportCalendarTask(this, getContentView()), ImportCalendarTask.buildParams(inputAdapter, getTopCalendar(), configuration), createSessionBuilder(inputAdapter));
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void refresh() {
        super.refresh();

        // settingsView is only assigned in onViewCreated, so a refresh before that updates nothing
        // here.
        if (settingsView != null)
            settingsView.setRemindersCalendar(getTopCalendar());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(StringIds.fragment_insert, container, false);
    }

    private void showOneClickDialog() {
        DialogFactory.showYesNoDialog(getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        importSubscription(inputAdapter);
                    }
                }
        );
    }

    /**
     * onSuccess first asks isSilent(errors). Only when that is true, auto-close is on and the
     * count of successful event inserts is 0 or less does it go straight to checkBuyAndFinish;
     * otherwise the default success handling runs, whose dialog calls onDialogShown.
     */
    private AbstractImportTask createImportTask() {
        return new AbstractImportTask(this, getContentView()) {
            @Override
            protected void onSuccess(Serializable result, Serializable[] errors) {
                boolean finish = AbstractImportTask.isSilent(errors);

                if (finish && preferences.isOneClickAutoClose() && getSuccess().getProgress(ProcessListener.TYPE.EVENT, ProcessListener.OPERATION.INSERT, ProcessListener.STATE.SUCCESS) <= 0) {
                    checkBuyAndFinish(finish, (MainActivity) getActivity());
                } else {
                    super.onSuccess(result, errors);
                }
            }

            @Override
            protected void onDialogShown(MainActivity mainActivity, boolean finish) {
                checkBuyAndFinish(finish, mainActivity);
            }
        };
    }

    @Override
    protected String getTitle() {
        return getString(ResourceIds.insert_title);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }
}
