/*
 * Lets the user pick an export destination and export settings for the top calendar. It then runs
 * the export, opens a schedule export screen, or returns the choices to the fragment that started
 * it. Arguments from createArgs carry a root flag, an optional adapter, an optional export
 * configuration and the calendar. restoreState prefers these arguments over the last saved adapter
 * and the default settings. Pressing the button saves the choices, runs a calendar sync task, and
 * on completion chooses a path from isRoot and isInSchedule. Export acceptance goes through
 * verifyLicenseAndAccept, which may show a buy prompt before continuing.
 */
package app.fragments;

import static app.resources.DrawableIds.*;
import static app.resources.ResourceIds.*;
import static app.resources.StringIds.*;
import static app.resources.ViewIds.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.calendar.task.CalendarSyncTask;
import app.calendar.task.ExportTask;
import app.support.CredentialIntentListener;
import app.support.DialogFactory;
import app.support.ViewClickGuard;
import navigation.FragmentStackBuilder;
import processing.detached.ServiceTransmitter;

import tk.beldavio.ical.MainActivity;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.views.ExportSettingsView;
import tk.beldavio.ical.views.io.InternetFavoriteView;

public class ExportFragment extends ProcessingFragment implements View.OnClickListener,
        CalendarBaseFragment {

    private FloatingActionButton fab;
    private InternetFavoriteView favoriteView;
    private ExportSettingsView exportSettingsView;

    private Preferences preferences;

    /**
     * Read from the arguments with a default of true; false makes the fragment return its choices
     * through finishWithResult instead of exporting.
     */
    private boolean isRoot;
    private CredentialInputAdapter adapter;
    /**
     * Set by restoreState for the settings view; saveAndExport reads the view again and does not
     * use this field.
     */
    private ExportConfiguration exportConfig;


    // #################################################################################################################
    //
    // Lifecycle methods
    //
    // #################################################################################################################

    public static Bundle createArgs(boolean isRoot, AndroidCalendar androidCalendar, boolean inSchedule, BasicInputAdapter inputAdapter, ExportConfiguration exportConfig) {
        // The calendar keys are added last, so putAll overwrites any same-named keys the
        // configuration wrote.
        Bundle bundle = new Bundle();
        bundle.putBoolean("isroot", isRoot);
        if (inputAdapter != null) {
            bundle.putSerializable("adapter", inputAdapter);
        }
        if (exportConfig != null) {
            exportConfig.saveToBundle(bundle);
        }
        bundle.putAll(createCalendarArgs(androidCalendar, inSchedule));
        return bundle;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Runs after the base class has removed its items, then the favorite view adds its own.
        favoriteView.inflateMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The favorite view gets the first chance; items it does not handle fall through to the
        // default handling.
        return favoriteView.handleMenuItem(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(_fragment_import_export, container, false);
    }

    @Override
    public ServiceTransmitter.TransmitterTask[] createProcessors() {
        // Supplies one processor whose tasks route acceptance through the same license step that
        // startExportTask uses.
        ServiceTransmitter.TransmitterTask transmitterTask =
                new ServiceTransmitter.TransmitterTask(ExportTask.class) {

                    @Override
                    public ExportTask createTask() {
                        return new ExportTask(ExportFragment.this, getContentView()) {
                            @Override
                            protected void onExportAccepted(MainActivity context,
                                                            CredentialInputAdapter adapter) {
                                verifyLicenseAndAccept(context, adapter);
                            }
                        };
                    }
                };

        return new ServiceTransmitter.TransmitterTask[] {transmitterTask};
    }

    @Override
    public void setTopCalendar(AndroidCalendar topCalendar) {
        super.setTopCalendar(topCalendar);
        // The view does not exist yet when onCreate calls this. The view gets the raw argument,
        // which can be null even when getTopCalendar would return the base.
        if (favoriteView != null) {
            favoriteView.setCalendar(topCalendar);
        }
    }

    @Override
    public void onResume() {
        // Resyncs the view with the effective top calendar, which may have changed while the
        // fragment was paused.
        favoriteView.setCalendar(getTopCalendar());
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        preferences = PreferencesGen.getInstance(getActivity());
        fab = view.findViewById(_favEople);
        favoriteView = view.findViewById(_favInternetLayout);

        favoriteView.attach(getMainActivity(), this, getContentView());
        favoriteView.enableCreateMode();

        fab.setOnClickListener(this);

        Bundle bundle = getArguments();

        // A missing flag defaults to root.
        isRoot = bundle.getBoolean("isroot", true);

        // The icon shows whether pressing will add a schedule or run the export now.
        fab.setImageResource(isInSchedule() ? _add_schedule : _ic_playback_start);

        favoriteView.setCalendar(getTopCalendar());

        exportSettingsView = view.findViewById(_settingsLayout);

        // Runs after the settings view is found, because restoreState fills it.
        restoreState();
    }

    private void restoreState() {
        // An adapter passed in the arguments wins over the last saved one; a null adapter leaves
        // the favorite view unchanged.
        if (getArguments().containsKey("adapter")) {
            adapter = (CredentialInputAdapter) getArguments().getSerializable("adapter");
        } else {
            adapter = preferences.getLastExportAdapter();
        }

        if (adapter != null) {
            favoriteView.setBasicInputAdapter(adapter);
        }

        exportConfig = ExportConfiguration.fromBundle(getArguments(), false);

        // When no configuration is read from the arguments, the saved default settings are used.
        if (exportConfig == null) {
            exportConfig = new ExportConfiguration(preferences.getDefaultExportSettings());
        }

        exportSettingsView.setExportConfiguration(exportConfig);

        // The primary option is shown only outside schedule mode.
        if (!isInSchedule()) exportSettingsView.showPrimaryOption();
    }

    private FragmentStackBuilder buildExportTask(CredentialInputAdapter adapter, ExportConfiguration exportConfig) {
        // Rebuilds this fragment's arguments with inSchedule false, holding the chosen adapter and
        // configuration.
        return new FragmentStackBuilder().addFragmentWithArgs(ExportFragment.class, createArgs(isRoot, getTopCalendar(), false, adapter, exportConfig));
    }

    private void saveAndExport() {
        adapter = favoriteView.getBasicInputAdapter();
        final ExportConfiguration exportConfig = exportSettingsView.getExportConfiguration();

        // Nothing happens without an adapter. Otherwise the adapter and settings are saved as the
        // new defaults before the sync starts.
        if (adapter != null) {
            preferences.saveLastExportAdapter(adapter);
            preferences.setDefaultExportSettings(exportConfig.toBits());

            final AndroidCalendar calendar = getTopCalendar();

            // After the sync, a root fragment in schedule mode opens the schedule export screen
            // and a root fragment otherwise exports now. A non-root fragment returns the adapter
            // and configuration to its caller.
            new CalendarSyncTask(adapter, calendar, this, getContentView()) {

                @Override
                public void onDone() {
                    if (isRoot) {
                        if (isInSchedule()) {
                            startFragment(app.schedule.ExportFragment.class, app.schedule.ExportFragment.exportArguments(calendar, adapter, exportConfig), 0, true);
                        } else {
                            startExportTask(adapter, exportConfig);
                        }
                    } else {
                        Intent result = new Intent();
                        result.putExtra("adapter", adapter);
                        exportConfig.saveToIntent(result);
                        finishWithResult(result);
                    }
                }
            }.execute();
        }
    }

    /**
     * An email adapter with a license continues at once. An unlicensed email adapter may first see
     * the prompt, which carries the continue listener. Other types see the prompt at most and get
     * no continuation here.
     */
    private void verifyLicenseAndAccept(MainActivity context, final CredentialInputAdapter adapter) {
        DialogInterface.OnClickListener buyListener = new CredentialIntentListener(context, adapter);

        if (adapter.getType() == CredentialInputAdapter.TYPE.EMAIL && getMainActivity().isLicensed()) {
            buyListener.onClick(null, 0);
        } else if (adapter.getType() == CredentialInputAdapter.TYPE.EMAIL) {
            showBuyDialogIfNeeded(context, buyListener);
        } else {
            showBuyDialogIfNeeded(context, null);
        }

    }

    private void showBuyDialogIfNeeded(MainActivity context, DialogInterface.OnClickListener buyListener) {
        // Shown only when unlicensed and the preferences allow it; otherwise any listener runs
        // directly. The counter is incremented on every call, whether or not the prompt appeared.
        if (!context.isLicensed() && preferences.showBuyDialog()) {
            DialogFactory.showPremiumPromptWithCancel(context, context.createPremiumListener(buyListener), context.createDonateListener(buyListener), buyListener);
        } else if (buyListener != null) {
            buyListener.onClick(null, 0);
        }

        preferences.incrementBuyDialog();
    }

    private void startExportTask(CredentialInputAdapter adapter, ExportConfiguration exportConfig) {
        // Starts the export with packed arguments and with a stack that describes this fragment
        // and its choices.
        startProcessing(
                new ExportTask(this, getContentView()) {


                    @Override
                    protected void onExportAccepted(MainActivity context,
                                                    CredentialInputAdapter adapter) {
                        verifyLicenseAndAccept(context, adapter);
                    }
                },

                ExportTask.packArguments(adapter, getTopCalendar(), exportConfig),
                buildExportTask(adapter, exportConfig));
    }


    // #################################################################################################################
    //
    // Listeners
    //
    // #################################################################################################################

    @Override
    public void onClick(View view) {

        ViewClickGuard.debounceClick(view);
        if (view == fab) {
            saveAndExport();
        }
    }

    // #################################################################################################################
    //
    // Getters & and Setters
    //
    // #################################################################################################################

    @Override
    protected String getTitle() {
        return getString(_export_title);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1023 goes to the favorite view; all other codes go to the default handling.
        if (requestCode == 1023) {
            favoriteView.handleActivityResult(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
