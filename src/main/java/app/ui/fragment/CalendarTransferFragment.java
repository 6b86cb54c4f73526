/*
 * Lets the user pick a source and a destination calendar plus import and export settings, then
 * either runs a transfer task at once or, in schedule mode, passes the chosen settings on to a
 * schedule screen or back to the caller. onViewCreated reads the flags, binds the views, restores
 * settings from saved state or arguments and requests the calendar list, which onCalendarsLoaded
 * applies once. A FAB click runs the chain checkDestinationAccess, confirmImport, startTransfer,
 * then either showTagMethodChoice and startTransferActivity or startProcessing. The bundle keys
 * written by buildTransferArgs, startTransferActivity and onSaveInstanceState are the same ones
 * restoreSettings reads back.
 */
package app.ui.fragment;

import app.fragments.ProcessingFragment;
import app.resources.DrawableIds;
import app.res.ids.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.schedule.TransferScheduleFragment;
import app.calendar.task.TransferTask;
import app.support.DialogFactory;
import app.support.ViewClickGuard;
import app.tasks.FragmentChecker;
import calendar.manager.CalendarManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import processing.detached.ServiceTransmitter;
import navigation.FragmentStackBuilder;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import tk.beldavio.ical.MainActivity;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.views.CalendarView;
import tk.beldavio.ical.views.ExportSettingsView;
import tk.beldavio.ical.views.InsertSettingsView;

/**
 * Main transfer screen.
 */
public class CalendarTransferFragment extends ProcessingFragment implements View.OnClickListener, CalendarManager.CalendarListener {
    /**
     * The logger category is a fixed string, so log lines appear under that name rather than under
     * this class's name.
     */
    private final static Logger LOG15 = LoggerFactory.getLogger("tk.beldavio.ical.fragments.extras.TransferFragment");
    private CalendarView sourceCalendarView;
    private CalendarView destCalendarView;
    private FloatingActionButton transferFab;
    private InsertSettingsView insertSettingsView;
    private ExportSettingsView exportSettingsView;
    /**
     * Calendars read back from saved state or arguments; they hold a selection only until the
     * calendar list arrives, after which applyLoadedCalendars sets them to null.
     */
    private AndroidCalendar sourceCalendar;
    private AndroidCalendar destCalendar;
    /**
     * True from onViewCreated until the first loaded calendar list is applied; later reloads then
     * leave the user's current selection alone.
     */
    private boolean calendarsPending = false;
    /**
     * Read from the "inSchedule" argument; it picks the FAB icon and decides whether startTransfer
     * runs the task now or hands the settings on.
     */
    private boolean inSchedule2;
    private Preferences preferences;
    /**
     * Read from the "isRoot" argument; it decides whether a schedule screen is pushed or the
     * settings are returned to the caller.
     */
    private boolean isRoot;


    /**
     * Gate before confirmImport: a READ access level on the destination shows a dialog whose
     * positive choice carries on with confirmImport anyway and whose negative choice goes back to
     * the destination view; any other access level goes straight on.
     */
    private void checkDestinationAccess() {
        if (destCalendarView.getCalendar().getAccessLevel() == AndroidCalendar.AccessLevel.READ) {
            DialogFactory.showDeleteCalendarDialog(getContext(), destCalendarView.getCalendar(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    confirmImport();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    destCalendarView.onClick(null);// the destination calendar is not writeable, user should change it

                }
            });
        } else {
            confirmImport();
        }

    }

    /**
     * Copies the current selections and settings into final locals so the dialog callbacks below
     * all capture one consistent snapshot, then starts the transfer, possibly after asking about
     * attendees.
     */
    private void confirmImport() {
        // Reminder input is validated only when reminders are enabled; a failed validation returns
        // here and no transfer starts.
        if (insertSettingsView.isReminderEnabled() && !insertSettingsView.validate()) {
            return;
        }
        final AndroidCalendar destCalendar = destCalendarView.getCalendar();

        final AndroidCalendar sourceCalendar = sourceCalendarView.getCalendar();

        final ImportConfiguration importConfiguration = insertSettingsView.getImportConfiguration();
        final ExportConfiguration exportConfiguration = exportSettingsView.getExportConfiguration();

        // Null rather than an empty list when reminders are off; buildTransferArgs then leaves the
        // reminder key out entirely.
        final ArrayList reminders = (insertSettingsView.isReminderEnabled() ? insertSettingsView.getReminders() : null);

        // ask before transferring attendees into a non-local calendar
        if (!destCalendar.isLocalCalendar() && importConfiguration.getUseAttendees()) {
            // The first listener keeps attendees; the second turns them off, writes the changed
            // configuration back to the view so the screen matches what is sent, and then
            // transfers.
            DialogFactory.showYesNoOtherDialog(getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int whichButton) {
                            startTransfer(sourceCalendar, destCalendar, reminders, importConfiguration, exportConfiguration);
                        }
                    }
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int whichButton) {
                            importConfiguration.setUseAttendees(false);
                            insertSettingsView.setImportConfiguration(importConfiguration);
                            startTransfer(sourceCalendar, destCalendar, reminders, importConfiguration, exportConfiguration);
                        }
                    }
            );
        } else {
            startTransfer(sourceCalendar, destCalendar, reminders, importConfiguration, exportConfiguration);
        }

    }

    /**
     * Reached only in schedule mode. With no tag set and a destination using the correct tag
     * method, three choices appear: open the tag picker or just hide the keyboard, both of which
     * leave the transfer unstarted so the user can press again, or continue without a tag.
     * Otherwise the settings go straight on.
     */
    private void showTagMethodChoice(final AndroidCalendar sourceCalendar, final AndroidCalendar destCalendar, final ArrayList reminders, final ImportConfiguration importConfiguration, final ExportConfiguration exportConfiguration) {
        if (TextUtils.isEmpty(importConfiguration.getTag()) && destCalendar.useCorrectTagMethod()) {
            DialogFactory.showThreeOptions(getContext()
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            insertSettingsView.showTagPicker();
                        }
                    }
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {

                            insertSettingsView.hideKeyboard();
                        }
                    }
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            CalendarTransferFragment.this.startTransferActivity(sourceCalendar, destCalendar, reminders, importConfiguration, exportConfiguration);
                        }
                    }
            );
        } else {
            CalendarTransferFragment.this.startTransferActivity(sourceCalendar, destCalendar, reminders, importConfiguration, exportConfiguration);
        }
    }

    /**
     * Packs the transfer inputs under the same keys that restoreSettings reads, so the bundle can
     * serve as this fragment's arguments. The reminder key is omitted when reminders is null,
     * which restoreSettings then reads back as null.
     */
    public static Bundle buildTransferArgs(final AndroidCalendar sourceCalendar, final AndroidCalendar destCalendar, final ArrayList reminders, final ImportConfiguration importConfiguration, final ExportConfiguration exportConfiguration) {
        final Bundle result = new Bundle();
        result.putSerializable("androidCalendarSource", sourceCalendar);
        result.putSerializable("androidCalendarDest", destCalendar);
        if (reminders != null) {
            result.putSerializable("transferImportReminder", reminders);
        }
        result.putSerializable("transferImportSettings", importConfiguration);
        exportConfiguration.saveToBundle(result);
        return result;
    }

    /**
     * Flags read in onViewCreated, where absent keys default to false.
     */
    public static Bundle buildScheduleFlags(final boolean inSchedule, final boolean isRoot) {
        final Bundle result = new Bundle();
        result.putBoolean("inSchedule", inSchedule);
        result.putBoolean("isRoot", isRoot);
        return result;
    }

    /**
     * Transfer arguments plus schedule flags in one bundle; putAll adds the two booleans after the
     * transfer keys, and their names differ, so nothing is overwritten.
     */
    public static Bundle buildFullArgs(final boolean isRoot, final boolean inSchedule, final AndroidCalendar sourceCalendar, final AndroidCalendar destCalendar, final ArrayList reminders, final ImportConfiguration importConfiguration, final ExportConfiguration exportConfiguration) {
        final Bundle result = buildTransferArgs(sourceCalendar, destCalendar, reminders, importConfiguration, exportConfiguration);
        result.putAll(buildScheduleFlags(inSchedule, isRoot));

        return result;
    }

    /**
     * Writes the same keys as buildTransferArgs, except that the reminder key is always written,
     * even when null. As root the bundle becomes the arguments of a new TransferScheduleFragment;
     * otherwise it goes back to the caller as the result intent's extras and this screen finishes.
     */
    private void startTransferActivity(final AndroidCalendar sourceCalendar, final AndroidCalendar destCalendar, final ArrayList reminders, final ImportConfiguration importConfiguration, final ExportConfiguration exportConfiguration) {
        final Bundle bundle = new Bundle();
        bundle.putSerializable("androidCalendarSource", sourceCalendar);
        bundle.putSerializable("androidCalendarDest", destCalendar);
        bundle.putSerializable("transferImportSettings", importConfiguration);
        bundle.putSerializable("transferImportReminder", reminders);
        exportConfiguration.saveToBundle(bundle);
        if (isRoot) {
            startFragment(TransferScheduleFragment.class, bundle, 0, true);
        } else {
            final Intent scheduleIntent = new Intent();
            scheduleIntent.putExtras(bundle);

            finishWithResult(scheduleIntent);
        }

    }

    /**
     * Builds a stack holding one CalendarTransferFragment with these settings as its arguments,
     * passed to startProcessing alongside the task; no schedule flags are added, so such a
     * fragment reads both as false.
     */
    private FragmentStackBuilder newFragmentArgs(final AndroidCalendar sourceCalendar, final AndroidCalendar destCalendar, final ArrayList reminders, final ImportConfiguration importConfiguration, final ExportConfiguration exportConfiguration) {
        return new FragmentStackBuilder().addFragmentWithArgs(CalendarTransferFragment.class, CalendarTransferFragment.buildTransferArgs(sourceCalendar, destCalendar, reminders, importConfiguration, exportConfiguration));
    }

    /**
     * Runs only while calendarsPending is set. Restored calendars are looked up by equality in the
     * loaded list; a missing or unrestored one falls back to index 0 for source and 1 for
     * destination. For example, a restored destination absent from the list gives indexOf -1, so
     * cals.get(1) is shown. onCalendarsLoaded calls this only with two or more entries, so both
     * defaults exist.
     */
    private void applyLoadedCalendars(final List<AndroidCalendar> cals) {
        if (calendarsPending) {

            int sourceIndex = 0;
            int destIndex = 1;


            if (sourceCalendar != null) {
                sourceIndex = cals.indexOf(sourceCalendar);

                if (sourceIndex <= -1) {
                    sourceIndex = 0;
                }
            }

            if (destCalendar != null) {
                destIndex = cals.indexOf(destCalendar);
                if (destIndex <= -1) {
                    destIndex = 1;
                }

            }

            sourceCalendarView.setCalendar(cals.get(sourceIndex));
            destCalendarView.setCalendar(cals.get(destIndex));
            // Keeps the import settings view in step with the chosen destination, as the change
            // listener in onViewCreated does for later picks.
            insertSettingsView.setOverrideCalendar(destCalendarView.getCalendar());
            // Clearing the flag and the restored calendars means a reload after a transfer keeps
            // whatever the user has picked.
            calendarsPending = false;
            sourceCalendar = null;
            destCalendar = null;

        }
    }

    /**
     * Takes either saved state or fragment arguments, both written with the same keys. Each
     * missing configuration is rebuilt from the last transfer bits in preferences, or from the
     * defaults when that stored value is -1.
     */
    private void restoreSettings(final Bundle savedInstanceState) {
        ImportConfiguration lastSettings = null;
        ExportConfiguration exportConfiguration = null;
        ArrayList reminders = null;

        if (savedInstanceState != null) {
            sourceCalendar = (AndroidCalendar) savedInstanceState.getSerializable("androidCalendarSource");
            destCalendar = (AndroidCalendar) savedInstanceState.getSerializable("androidCalendarDest");
            lastSettings = (ImportConfiguration) savedInstanceState.getSerializable("transferImportSettings");
            exportConfiguration = ExportConfiguration.fromBundle(savedInstanceState, false);

            reminders = (ArrayList) savedInstanceState.getSerializable("transferImportReminder");
        }

        if (exportConfiguration == null) {
            int lastExportSettings = preferences.getLastTransferExportSettings();
            if (lastExportSettings == -1) {
                lastExportSettings = preferences.getDefaultExportSettings();
            }

            exportConfiguration = new ExportConfiguration(lastExportSettings);
        }

        if (lastSettings == null) {
            int lastSettingsFlags = preferences.getLastTransferImportSettings();
            if (lastSettingsFlags == -1) {
                lastSettingsFlags = preferences.getDefaultImportSettings().toBits();
            }
            lastSettings = new ImportConfiguration(lastSettingsFlags);
        }

        // Outside a schedule both purge options are forced off, whatever was stored or passed in.
        if (!isInSchedule()) {
            exportConfiguration.setPurgeCalendarAfterTransfer(false);
            lastSettings.setPurge(false);
        }
        insertSettingsView.populate(this, reminders, lastSettings, false, false, false);
        insertSettingsView.setInputType(null);
        exportSettingsView.setExportConfiguration(exportConfiguration);
        exportSettingsView.showConfirmedOption();



    }


    /**
     * Only unlicensed users are affected: the prompt shows when the preference allows it, and
     * incrementBuyDialog runs whether or not the prompt was shown.
     */
    private void showBuyDialogIfNeeded(final MainActivity activity) {
        final Preferences pref = PreferencesGen.getInstance(activity);
        if (!activity.isLicensed()) {
            if (pref.showBuyDialog()) {
                DialogFactory.showPremiumPromptWithCancel(activity, activity.createPremiumListener(), activity.createDonateListener(), null);
            }
            pref.incrementBuyDialog();
        }
    }

    /**
     * Stores the chosen settings as the new last values first, so restoreSettings offers them next
     * time even if no transfer runs. In schedule mode nothing is transferred here; otherwise a
     * TransferTask starts with packed arguments and a fragment stack that rebuilds this screen
     * with the same settings.
     */
    private void startTransfer(final AndroidCalendar sourceCalendar, final AndroidCalendar destCalendar, final ArrayList reminders, final ImportConfiguration importConfiguration, final ExportConfiguration exportConfiguration) {
        saveLastSettings(importConfiguration, exportConfiguration);

        if (inSchedule2) {
            showTagMethodChoice(sourceCalendar, destCalendar, reminders, importConfiguration, exportConfiguration);
        } else {
            LOG15.info("Starting transfer from calendar: {} to calendar: {}", sourceCalendar.getId(), destCalendar.getId());
            startProcessing(createTransferTask(), TransferTask.packArguments(sourceCalendar, destCalendar, reminders, importConfiguration, exportConfiguration)
                    , newFragmentArgs(sourceCalendar, destCalendar, reminders, importConfiguration, exportConfiguration));
        }

    }

    /**
     * Saved as bit fields, the form restoreSettings turns back into configurations.
     */
    private void saveLastSettings(final ImportConfiguration importConfiguration, final ExportConfiguration exportConfiguration) {
        preferences.setLastTransferImportSettings(importConfiguration.toBits());
        preferences.setLastTransferExportSettings(exportConfiguration.toBits());
    }

    /**
     * Gives the processing base class a factory yielding the same anonymous TransferTask subclass
     * that startTransfer uses, so both share the reload and buy-prompt hooks.
     */
    @Override
    protected ServiceTransmitter.TransmitterTask[] createProcessors() {
        return new ServiceTransmitter.TransmitterTask[] { new ServiceTransmitter.TransmitterTask(TransferTask.class) {
            @Override
            public TransferTask createTask() {
                return createTransferTask();
            }
        } };
    }

    /**
     * Writes only once the source view has a calendar, that is after a loaded list was applied;
     * before that no keys are written, and a restore then finds no calendars and rebuilds the
     * settings from preferences.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (sourceCalendarView.getCalendar() != null) {
            outState.putSerializable("androidCalendarSource", sourceCalendarView.getCalendar());
            outState.putSerializable("androidCalendarDest", destCalendarView.getCalendar());

            if (insertSettingsView.isReminderEnabled()) {
                outState.putSerializable("transferImportReminder", insertSettingsView.getReminders());
            }

            outState.putSerializable("transferImportSettings", insertSettingsView.getImportConfiguration());
            exportSettingsView.getExportConfiguration().saveToBundle(outState);

        }
    }

    /**
     * Flags are read before the views are bound because the FAB icon depends on inSchedule2.
     * calendarsPending is set and settings restored before the calendar request, since a loaded
     * list is applied only while the flag is set.
     */
    @Override
    public void onViewCreated(final View rootView, final Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);


        inSchedule2 = getArguments().getBoolean("inSchedule", false);
        isRoot = getArguments().getBoolean("isRoot", false);

        sourceCalendarView = (CalendarView) rootView.findViewById(ViewIds.transfer_calendar_source);
        sourceCalendarView.setDisplayType(CalendarView.DISPLAY_TYPE.DEFAULT);
        sourceCalendarView.setPreventEdit(true);


        destCalendarView = (CalendarView) rootView.findViewById(ViewIds.transfer_calendar_dest);
        destCalendarView.setDisplayType(CalendarView.DISPLAY_TYPE.DEFAULT);
        destCalendarView.setPreventEdit(true);

        insertSettingsView = (InsertSettingsView) rootView.findViewById(ViewIds.transfer_settings_import);
        exportSettingsView = (ExportSettingsView) rootView.findViewById(ViewIds.transfer_settings_export);

        transferFab = (FloatingActionButton) rootView.findViewById(ViewIds.transfer_button);
        transferFab.setImageResource(inSchedule2 ? DrawableIds.av_repeat : DrawableIds.fa_exchange);

        transferFab.setOnClickListener(this);


        calendarsPending = true;// calendars are applied once the calendar list has loaded

        // Saved state wins over arguments; on a first start the arguments built by buildFullArgs
        // or buildTransferArgs seed the screen.
        restoreSettings(savedInstanceState == null ? getArguments() : savedInstanceState);

        getController().requestCalendarsForView(this, getContentView(), new FragmentChecker(this));


        destCalendarView.setOnCalendarChangedListener(new CalendarView.CalendarChangeListener() {
            @Override
            public void onCalendarSelected(final AndroidCalendar calendar) {
                insertSettingsView.setOverrideCalendar(calendar);
            }

            @Override
            public void onSelectionCancelled() {

            }
        });


    }


    /**
     * Debounces the view first. Source and destination that are the same object show an error
     * instead of starting; otherwise the access check begins the confirm chain.
     */
    @Override
    public void onClick(final View view) {
        ViewClickGuard.debounceClick(view);
        if (view == transferFab) {
            if (sourceCalendarView.getCalendar() == destCalendarView.getCalendar()) {
                DialogFactory.showInfoText(getString(StringIds.source_dest_calendars_same_error), getActivity());

            } else {
                checkDestinationAccess();
            }


        }

    }

    /**
     * Fewer than two calendars cannot give a distinct source and destination, so an error is shown
     * and the screen closes on dismiss instead of applying a selection.
     */
    @Override
    public void onCalendarsLoaded(final List<AndroidCalendar> calendars) {
        if (calendars.size() <= 1) {
            showCalendarSelectionError();
            return;
        }
        applyLoadedCalendars(calendars);


    }

    /**
     * Preferences are fetched here, before onViewCreated calls restoreSettings, which reads them.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferencesGen.getInstance(getContext());
    }

    /**
     * After finishing, the calendar list is requested again; since calendarsPending is already
     * false the selection is not reset. Before the transfer, the buy prompt check runs against the
     * activity.
     */
    private TransferTask createTransferTask() {
        return new TransferTask(CalendarTransferFragment.this, getContentView()) {


            @Override
            protected void onFinishing() {
                super.onFinishing();
                CalendarTransferFragment.this.getController().requestCalendarsForView(CalendarTransferFragment.this, CalendarTransferFragment.this.getContentView(), new FragmentChecker(CalendarTransferFragment.this));

            }

            @Override
            protected void onBeforeTransfer(final MainActivity activity) {

               handleTransferResult(activity);
            }


        };
    }

    private void handleTransferResult(final MainActivity activity) {
        showBuyDialogIfNeeded(activity);
    }

    /**
     * Dismissing the info dialog cancels the fragment, so the screen does not stay open without
     * usable calendars.
     */
    private void showCalendarSelectionError() {
        DialogFactory.showInfoDialog(getString(StringIds.not_enough_calendars), getActivity(), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                cancelFragment();
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        return inflater.inflate(LayoutIds.fragment_transfer, container, false);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    protected String getTitle() {
        return getString(StringIds.transfer_title);
    }

    /**
     * Any data change notice is handled like having too few calendars: the error is shown and the
     * fragment closes on dismiss.
     */
    @Override
    public void onDataChanged() {
        showCalendarSelectionError();

    }
}
