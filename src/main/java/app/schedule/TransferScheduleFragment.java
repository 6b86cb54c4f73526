/*
 * Edits or creates a schedule that transfers events from a source calendar to a destination
 * calendar. The source, destination, reminders and import/export configurations live in fields.
 * They are filled from an existing schedule, from the fragment arguments, or from the result of
 * CalendarTransferFragment, and updateSummary shows the two calendars. Saving requires both
 * calendars and a valid interval. Then applySchedule copies the fields into the schedule and
 * TransferScheduleTask stores it, reschedules the job, saves the interval as the default and
 * returns to TransferSettingsFragment.
 */
package app.schedule;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import app.res.ids.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.calendar.task.DialogTask;
import app.support.DialogFactory;
import app.support.HtmlUtils;
import app.support.ViewClickGuard;
import app.fragments.BaseCalendarFragment;

import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.views.IntervalWidget;
import tk.beldavio.ical.views.NameView;
import tk.beldavio.ical.views.network.NetworkTypeWidget;

import app.ui.fragment.CalendarTransferFragment;

public class TransferScheduleFragment extends BaseCalendarFragment implements View.OnClickListener {
    private TextView summaryText;
    private Schedule schedule;
    private Preferences preferences;
    private IntervalWidget intervalWidget;
    private View settingsButton;
    private View saveButton;
    private NameView nameView;
    private AndroidCalendar sourceCalendar;
    private AndroidCalendar destinationCalendar;
    /**
     * The reminders, importConfiguration and exportConfiguration fields are carried through
     * unchanged: to the settings fragment, back from it, and into the schedule.
     */
    private ArrayList reminders;
    private ImportConfiguration importConfiguration;
    private ExportConfiguration exportConfiguration;

    /**
     * Save is refused with an info dialog while either calendar is null, which is the case when
     * nothing has been picked yet.
     */
    private boolean hasCalendars() {
        if (sourceCalendar == null || destinationCalendar == null) {
            DialogFactory.showInfoText(getString(StringIds.selectCalendars), getContext());
            return false;
        }
        return true;
    }

    /**
     * Only the schedule goes into the bundle. Without one, loadArguments reads calendar keys that
     * are absent, Bundle.getSerializable returns null for them, and the summary shows both
     * calendars as not selected.
     */
    public static Bundle createArguments(Schedule schedule) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("schedule", schedule);
        return bundle;
    }

    /**
     * The same keys are read both from the fragment arguments and from the settings fragment's
     * result extras, so both bundles must use these names.
     */
    private void loadArguments(Bundle extras) {
        sourceCalendar = (AndroidCalendar) extras.getSerializable("androidCalendarSource");
        destinationCalendar = (AndroidCalendar) extras.getSerializable("androidCalendarDest");
        reminders = (ArrayList) extras.getSerializable("transferImportReminder");
        importConfiguration = (ImportConfiguration) extras.getSerializable("transferImportSettings");
        exportConfiguration = ExportConfiguration.fromBundleDefault(extras);


        updateSummary();
    }

    /**
     * Network type is always NONE for transfers, and an existing schedule is overwritten in place
     * before it is saved.
     */
    private void applySchedule(Schedule schedule) {
        schedule.setCalendarId(sourceCalendar.getId());
        schedule.setDestinationCalendarId(destinationCalendar.getId());
        schedule.setConfiguration(importConfiguration);
        schedule.setExportConfiguration(exportConfiguration);
        schedule.setReminders(reminders);
        schedule.setInterval(intervalWidget.getInterval());
        schedule.setNetworkType(NetworkTypeWidget.NETWORK_TYPE.NONE);
        schedule.setName(nameView.getName());

        new TransferScheduleTask().start(schedule);
    }

    /**
     * For an existing schedule everything comes from the schedule, including the interval and
     * name. A new schedule takes the default plan interval and reads its calendars and
     * configurations from the arguments, and its name view is left unset.
     */
    private void loadScheduleState() {
        if (schedule != null) {
            sourceCalendar = schedule.getCalendar();
            destinationCalendar = schedule.getDestinationCalendar();
            reminders = schedule.getReminders();
            importConfiguration = schedule.getImportConfiguration();
            exportConfiguration = schedule.getExportConfiguration();
            intervalWidget.applyInterval(schedule.getInterval(), 10 * 60 * 1000);
            nameView.setName(schedule.getName());
            updateSummary();
        } else {
            intervalWidget.applyInterval(preferences.getDefaultPlanInterval(), 10 * 60 * 1000);
            loadArguments(this.getArguments());
        }
    }

    private void saveDefaultPlanInterval() {
        preferences.setDefaultPlanInterval(intervalWidget.getInterval());
    }

    /**
     * Each null calendar is shown with the notSelected string. For example, with only a source
     * picked, the text reads as the bold source label, that calendar's display name, the bold
     * destination label, and the notSelected text, each on its own line.
     */
    private void updateSummary() {
        final String source = getString(StringIds.source);
        final String dest = getString(StringIds.destination);
        final String sourceName = sourceCalendar != null ? sourceCalendar.getDisplayName() : getString(StringIds.notSelected);
        final String destinationName =
                destinationCalendar != null ? destinationCalendar.getDisplayName() : getString(StringIds.notSelected);
        summaryText.setText(HtmlUtils
                                    .fromHtml("<b>" + source + ":</b>" + "<br>" + sourceName + "<br><b>" + dest +
                                                      ":</b><br>" + destinationName));
    }

    /**
     * Only a new schedule gets type TRANSFER, and its ignore-404 flag is fixed to false. An
     * existing schedule keeps its stored type.
     */
    private void saveTransferSchedule() {
        Schedule schedule = this.schedule;
        if (schedule != null) {
            applySchedule(schedule);
        } else {
            schedule = new Schedule(preferences.useNotificationsTransfer(),
                                    preferences.useErrorNotificationsTransfer(), false,
                                    preferences.isStoreOverviewPlannedTransfer());
            schedule.setType(Schedule.TYPE.TRANSFER);
            applySchedule(schedule);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        preferences = PreferencesGen.getInstance(getActivity());
        this.schedule = (Schedule) getArguments().getSerializable("schedule");
        summaryText = (TextView) view.findViewById(ViewIds.summary);
        intervalWidget = (IntervalWidget) view.findViewById(ViewIds.interval);
        settingsButton = view.findViewById(ViewIds.settings);
        saveButton = view.findViewById(ViewIds.save);
        nameView = (NameView) view.findViewById(ViewIds.name);

        settingsButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        loadScheduleState();
    }

    @Override
    public void onClick(View v) {
        ViewClickGuard.debounceClick(v);
        if (v == saveButton) {
            // The calendar check runs before interval validation, so a missing calendar stops the
            // save before any interval dialog appears.
            if (hasCalendars()) intervalWidget.validate(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveTransferSchedule();
                }
            });
        } else if (v == settingsButton) {

            // The current selections are passed to the settings fragment so it opens with them.
            // Its result returns under request code 917.
            Bundle args = CalendarTransferFragment
                    .buildFullArgs(false, true, sourceCalendar, destinationCalendar, reminders, importConfiguration,
                                   exportConfiguration);
            getMainActivity().startFragmentNow(CalendarTransferFragment.class, args, 917, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // Case 917 returns whatever the result code, so a cancelled settings screen keeps the
        // previous selections and is not passed to super.
        case 917:
            if (resultCode == Activity.RESULT_OK) {
                loadArguments(data.getExtras());
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedinstancestate) {
        View transfersettings = inflater.inflate(LayoutIds.transferSchedule, container, false);

        return transfersettings;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void cancelFragment() {
        // Cancelling always returns to TransferSettingsFragment instead of using the base
        // behaviour.
        navigateBackTo(TransferSettingsFragment.class);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    protected String getTitle() {
        return getString(StringIds.transferScheduleTitle);
    }

    /**
     * This task has the same save path as the import task: it writes in the background and then
     * handles the stored Schedule returned by the database.
     */
    private class TransferScheduleTask extends DialogTask {
        private TransferScheduleTask() { super(TransferScheduleFragment.this, TransferScheduleFragment.this.getContentView()); }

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
         * Once the save succeeds, the job is rescheduled from the stored schedule's next sync
         * time. Only the interval is kept as a default, because reminders and configurations come
         * from the transfer settings.
         */
        protected void onScheduleSaved(Schedule schedule) {
            super.onSuccess(schedule);
            JobService
                    .requestRetrigger("FinTraSched", getContext(), JobService.createWhoFromSchedule(schedule)
                            .setNextSync(schedule.getNextSync()));
            saveDefaultPlanInterval();
            navigateBackTo(TransferSettingsFragment.class);
        }
    }
}
