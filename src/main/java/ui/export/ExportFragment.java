/*
 * Screen for exporting a calendar for a picked day, then starting a DeleteEventsTask after two
 * confirmations. The export button saves the choices to preferences and syncs the calendar with
 * CalendarSyncTask. It then starts an ArchiveTask, whose callback reaches processExport and the
 * first confirmation dialog; the dialog listeners start the delete task. Picker date, input
 * adapter and export settings come from saved state or fragment arguments and fall back to
 * preferences. Each started task carries a back stack that reopens this screen with the same
 * adapter and day under the keys "archiveAdapter" and "archiveTime".
 */
package ui.export;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

import app.calendar.task.ArchiveTask;
import app.calendar.task.CalendarSyncTask;
import app.calendar.task.DeleteEventsTask;
import app.calendar.task.DialogTask;
import app.fragments.BaseCalendarFragment;
import app.fragments.CalendarBaseFragment;
import app.fragments.ProcessingFragment;
import navigation.FragmentStackBuilder;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.support.CredentialIntentListener;
import app.support.DialogFactory;
import app.support.HtmlUtils;
import app.support.ViewClickGuard;
import app.ui.fragment.ToolsFragment;
import processing.detached.ServiceTransmitter;

import tk.beldavio.ical.MainActivity;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.views.ExportSettingsView;
import tk.beldavio.ical.views.io.InternetFavoriteView;

public class ExportFragment extends ProcessingFragment implements View.OnClickListener, CalendarBaseFragment {
    /**
     * Its day becomes the archive time as that day's UTC midnight; onViewCreated defaults it to
     * yesterday.
     */
    private DatePicker datePicker;

    private View exportButton;
    private InternetFavoriteView favoriteView;
    private ExportSettingsView exportSettingsView;
    /**
     * Set in onCreate, which the fragment lifecycle runs before onViewCreated, so restoreState can
     * rely on it.
     */
    private Preferences preferences;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(StringIds.archiveLayout, container, false);
    }

    @Override
    protected String getTitle() {
        return getString(ResourceIds.archiveTitle);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The favorite view gets first claim on menu items; only items it does not handle reach
        // the superclass.
        if (favoriteView.handleMenuItem(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        favoriteView.inflateMenu(menu, inflater);
    }

    @Override
    public void setTopCalendar(final AndroidCalendar topCalendar) {
        super.setTopCalendar(topCalendar);

        // Null until onViewCreated, which sets the calendar itself, as does onResume.
        if (favoriteView != null) {
            favoriteView.setCalendar(topCalendar);
        }
    }


    @Override
    protected ServiceTransmitter.TransmitterTask[] createProcessors() {
        // Pairs each task class with a factory that builds a new task bound to this fragment; the
        // ArchiveTask's onArchive leads to processExport.
        return new ServiceTransmitter.TransmitterTask[]{new ServiceTransmitter.TransmitterTask(
                ArchiveTask.class) {
            @Override
            public Object createTask() {
                return createExportTask();
            }
        }, new ServiceTransmitter.TransmitterTask(
                DeleteEventsTask.class) {
            @Override
            public Object createTask() {
                return createArchiveLoader();
            }
        }

        };
    }

    @Override
    public void onResume() {
        // Refreshes the calendar each time the screen resumes, so the favorite view shows the
        // current top calendar.
        favoriteView.setCalendar(getTopCalendar());
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys as createArchiveBundle and restoreState, so a rebuilt fragment reads
        // back the same adapter and day.
        outState.putSerializable("archiveAdapter", favoriteView.buildAdapter(
                false, true));
        outState.putLong("archiveTime", getSelectedTimeMillis());
        exportSettingsView.getExportConfiguration().saveToBundle(outState);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        datePicker = (DatePicker) view.findViewById(ViewIds.archiveDatePicker);

        Calendar calendar = Calendar.getInstance();
        // Starts the picker at yesterday in local time; restoreState below may overwrite it.
        calendar.add(Calendar.DAY_OF_MONTH, -1);

        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        exportButton = view.findViewById(ViewIds.archiveButton);

        TextView featureHintView = (TextView) view.findViewById(ViewIds.archiveHint);
        final String featureHint = getString(ResourceIds.archiveHintText);
        featureHintView.setText(HtmlUtils.fromHtml(featureHint));

        favoriteView = (InternetFavoriteView) view.findViewById(ViewIds.archiveFavorites);
        favoriteView.attach(getMainActivity(), this, getContentView());
        favoriteView.enableCreateMode();
        favoriteView.setCalendar(getTopCalendar());

        exportSettingsView = (ExportSettingsView) view.findViewById(ViewIds.archiveExportSettings);

        exportButton.setOnClickListener(this);

        // Saved state, when present, wins over the arguments set by createArchiveFragment.
        Bundle inputBundle = savedInstanceState == null ? getArguments() : savedInstanceState;

        restoreState(inputBundle);
    }

    // Start of the picked day in UTC
    private long getSelectedTimeMillis() {
        // Example: any picked day gives that day's 00:00:00.000 UTC, a whole multiple of
        // 86,400,000 ms since the epoch.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.YEAR, datePicker.getYear());
        calendar.set(Calendar.MONTH, datePicker.getMonth());
        calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

        return calendar.getTimeInMillis();
    }

    @Override
    public void onClick(final View v) {
        ViewClickGuard.debounceClick(v);

        if (v == exportButton) {
            startExport();
        }
    }

    private void startExport() {
        final CredentialInputAdapter adapter = favoriteView.getBasicInputAdapter();
        // With no adapter chosen in the favorite view there is nothing to export, so the click is
        // ignored.
        if (adapter == null) {
            return;
        }

        // Captured once, so the sync callback uses the values from the time of the click even if
        // the picker or settings change meanwhile.
        final long archiveTime = getSelectedTimeMillis();
        final ExportConfiguration exportConfiguration = exportSettingsView.getExportConfiguration();

        // Stored before the sync, so restoreState can offer these choices next time even if the
        // export does not finish.
        saveArchiveState(adapter, archiveTime, exportConfiguration);

        final AndroidCalendar calendar = getTopCalendar();

        // The ArchiveTask starts only when the calendar sync calls onDone.
        new CalendarSyncTask(adapter, calendar, this, getContentView()) {
            @Override
            public void onDone() {
                startProcessing(exportTaskOf(ExportFragment.this),
                        ArchiveTask.packArguments(archiveTime, calendar, adapter,
                                exportConfiguration), archiveFragmentOf(ExportFragment.this, adapter, archiveTime));
            }
        }.execute();
    }

    private void processExport(MainActivity activity, AndroidCalendar calendar, CountingProcessListener listener, CredentialInputAdapter adapter) {
        // Saved as the last export adapter, a separate preference from the last archive adapter
        // that saveArchiveState writes.
        Preferences prefs = PreferencesGen.getInstance(getContext());
        prefs.saveLastExportAdapter(adapter);

        // For EMAIL adapters the credential intent listener is called directly with a null dialog
        // and index 0; both branches then show the first confirmation dialog.
        if (adapter.getType() == CredentialInputAdapter.TYPE.EMAIL) {
            final CredentialIntentListener credentialIntentListener =
                    new CredentialIntentListener(activity, adapter);
            credentialIntentListener.onClick(null, 0);
            showConfirmDialog(listener, calendar, adapter);
        } else {
            showConfirmDialog(listener, calendar, adapter);
        }
    }

    private void restoreState(Bundle inputBundle) {
        CredentialInputAdapter adapter = null;
        ExportConfiguration exportConfiguration = null;
        // 0 means no time was found: it skips setting the picker and triggers the preference
        // fallback.
        long syncTime = 0;

        if (inputBundle != null) {
            syncTime = inputBundle.getLong("archiveTime", 0);
            if (syncTime != 0) {
                setPickerDate(syncTime);
            }

            adapter = (CredentialInputAdapter) inputBundle.getSerializable("archiveAdapter");
            exportConfiguration = ExportConfiguration.fromBundle(inputBundle, false);
        }

        // Each value falls back to preferences on its own, so a bundle may supply some values and
        // leave the rest to the last saved choices.
        if (adapter == null) {
            adapter = preferences.getLastArchiveAdapter();
        }

        if (syncTime == 0) {
            syncTime = preferences.getLastArchiveTime();
        }

        if (exportConfiguration == null) {
            int exportSettings = preferences.getLastArchiveExportSettings();
            // -1 means no archive export settings were saved, so the default settings are used.
            if (exportSettings == -1) {
                exportSettings = preferences.getDefaultExportSettings();
            }

            exportConfiguration = new ExportConfiguration(exportSettings);
        }

        if (adapter != null) {
            favoriteView.setBasicInputAdapter(adapter);
        }

        if (syncTime != 0) {
            setPickerDate(syncTime);
        }

        exportSettingsView.setExportConfiguration(exportConfiguration);
    }

    private void setPickerDate(final long syncTime) {
        // Read back in UTC, as in getSelectedTimeMillis.
        Calendar syncCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        syncCal.setTimeInMillis(syncTime);
        datePicker.updateDate(syncCal.get(Calendar.YEAR), syncCal.get(Calendar.MONTH),
                syncCal.get(Calendar.DAY_OF_MONTH));
    }

    private void saveArchiveState(final CredentialInputAdapter adapter, final long archiveTime, final ExportConfiguration exportConfiguration) {
        preferences.saveLastArchiveAdapter(adapter);
        preferences.setLastArchiveTime(archiveTime);
        // Stored as bits; restoreState rebuilds them with new ExportConfiguration.
        preferences.setLastArchiveExportSettings(exportConfiguration.toBits());
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results with request code 1023 go to the favorite view and do not reach the superclass.
        if (requestCode == 1023) {
            favoriteView.handleActivityResult(resultCode, data);
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferencesGen.getInstance(getContext());
    }

    // Accessors used by the dialog listeners of this package
    static ArchiveTask exportTaskOf(ExportFragment fragment) {
        return fragment.createExportTask();
    }

    static DeleteEventsTask archiveLoaderOf(ExportFragment fragment) {
        return fragment.createArchiveLoader();
    }

    static FragmentStackBuilder archiveFragmentOf(ExportFragment fragment, CredentialInputAdapter adapter,
                                                  long syncTime) {
        return fragment.createArchiveFragment(adapter, syncTime);
    }

    static long archiveTimeOf(ExportFragment fragment) {
        return fragment.getSelectedTimeMillis();
    }

    // Declared here so the confirmation listeners of this package may start the deletion.
    @Override
    protected void startProcessing(DialogTask task, Serializable args, FragmentStackBuilder builder) {
        super.startProcessing(task, args, builder);
    }

    private ArchiveTask createExportTask() {
        // onArchive passes the task's activity, calendar, progress listener and adapter to
        // processExport.
        return new ArchiveTask(this, getContentView()) {
            @Override
            protected void onArchive(MainActivity activity, AndroidCalendar calendar, CountingProcessListener listener, CredentialInputAdapter adapter) {
                processExport(activity, calendar, listener, adapter);
            }
        };
    }

    private DeleteEventsTask createArchiveLoader() {
        // Builds a new task on each call; ExportConfirmedListener gets one through
        // archiveLoaderOf.
        return new DeleteEventsTask(this, getContentView());
    }

    private FragmentStackBuilder createArchiveFragment(final CredentialInputAdapter adapter,
                                                       final long syncTime) {
        Bundle bundle = createArchiveBundle(adapter, syncTime);
        // Adds the base and top calendars to the same bundle that holds the adapter and time.
        BaseCalendarFragment.putCalendars(bundle, getBaseCalendar(), getTopCalendar());

        // ToolsFragment sits below ExportFragment, whose arguments are read by onViewCreated when
        // there is no saved state.
        return new FragmentStackBuilder().addFragment(ToolsFragment.class).addFragmentWithArgs(
                ExportFragment.class, bundle);
    }

    /**
     * Its keys match onSaveInstanceState and restoreState.
     */
    public static Bundle createArchiveBundle(final CredentialInputAdapter adapter, final long syncTime) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("archiveAdapter", adapter);
        bundle.putLong("archiveTime", syncTime);
        return bundle;
    }

    private void showConfirmDialog(final CountingProcessListener listener,
                                   final AndroidCalendar calendar, final CredentialInputAdapter adapter) {
        // The calendar, listener and adapter pass through this listener to
        // ExportConfirmedListener, which starts the deletion.
        DialogFactory.showCustomDialog(getContext(), ResourceIds.archiveConfirmTitle, ResourceIds.archiveConfirmMessage,
                ResourceIds.archiveConfirmButton, android.R.string.cancel,
                new ExportConfirmDialogListener(this, calendar, listener,
                        adapter), null);
    }

}
