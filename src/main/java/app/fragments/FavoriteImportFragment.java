/*
 * Shows a picker for a remote calendar source and checks that the chosen source works before
 * handing it on. The import button either only tests that the source exists (when the checkbox is
 * ticked) or loads and parses the whole calendar through CalendarLoader. In both cases
 * finishImport remembers the source, then either opens the next import screen (schedule or insert)
 * when this fragment is the root or returns the source to the caller in an Intent. With one-click
 * arguments and a source already in the arguments, the check starts by itself as soon as the view
 * is built.
 */
package app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileNotFoundException;
import java.io.IOException;

import net.fortuna.ical4j.model.Calendar;

import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import app.calendar.task.CalendarLoader;
import app.calendar.task.DialogTask;

import app.tasks.AbstractAsyncTask;

import app.schedule.ImportScheduleFragment;

import app.support.ViewClickGuard;

import app.ui.loading.LoadingErrorView;

import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.views.HelpCheckBox;
import tk.beldavio.ical.views.io.InternetFavoriteView;

public class FavoriteImportFragment extends BaseCalendarFragment implements View.OnClickListener, CalendarBaseFragment {
    /**
     * Set from the "isroot" argument; decides whether finishImport opens the next screen itself or
     * returns the chosen source to the caller.
     */
    private boolean isRoot;

    private View importButton;

    private Preferences preferences;

    private InternetFavoriteView favoriteView;

    /**
     * Set from "isOneClick"; when true, the chosen source is not saved as the last used one, and a
     * source given in the arguments is checked at once.
     */
    private boolean oneClick;
    private HelpCheckBox helpCheckBox;

    public FavoriteImportFragment() {
    }

    /**
     * The source goes under "inputprovider" only when it is non-null, so restoreInputAdapter then
     * finds no key and falls back to the source saved in preferences.
     */
    public static Bundle createArguments(boolean isRoot, AndroidCalendar calendar, boolean skipImport, BasicInputAdapter inputAdapter) {
        Bundle args = new Bundle();
        args.putBoolean("isroot", isRoot);

        if (inputAdapter != null)
            args.putSerializable("inputprovider", inputAdapter);

        args.putAll(BaseCalendarFragment.createArgs(calendar, skipImport));

        return args;
    }

    /**
     * Adds the "isOneClick" flag on top of createArguments; if an input adapter is also given,
     * restoreInputAdapter starts the import with no user tap.
     */
    public static Bundle createOneClickArguments(boolean isRoot, AndroidCalendar calendar, boolean
            directImport, BasicInputAdapter inputAdapter, boolean oneClick) {
        Bundle args = createArguments(isRoot, calendar, directImport, inputAdapter);
        args.putBoolean("isOneClick", oneClick);

        return args;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A missing key reads as false, so plain createArguments bundles give a normal,
        // non-root-aware manual flow only through "isroot".
        oneClick = getArguments().getBoolean("isOneClick");
        isRoot = getArguments().getBoolean("isroot");

        preferences = PreferencesGen.getInstance(getActivity().getApplicationContext());

        favoriteView = (InternetFavoriteView) view.findViewById(ViewIds.favorite_input);
        favoriteView.attach(getMainActivity(), this, getContentView());

        importButton = view.findViewById(ViewIds.favorite_import_button);
        importButton.setOnClickListener(this);

        helpCheckBox = (HelpCheckBox) view.findViewById(ViewIds.favorite_connection_only);

        // In schedule mode the connection-only option is hidden, so the full parse path below is
        // always taken there.
        if (isInSchedule()) {
            helpCheckBox.setVisibility(View.GONE);
        }

        // Must run last, after preferences, favoriteView, helpCheckBox, oneClick and isRoot are
        // set, because it can call startImport straight away.
        restoreInputAdapter();
    }

    @Override
    public void onClick(View v) {
        ViewClickGuard.debounceClick(v);

        if (v == importButton) {
            startImport(false);
        }
    }

    /**
     * animateAddView picks where loading progress is shown: true uses the main activity's ad view
     * (the automatic one-click path), false uses this fragment's content view. A null adapter from
     * the view means no valid input, and nothing happens.
     */
    private void startImport(final boolean animateAddView) {
        final CredentialInputAdapter inputAdapter = favoriteView.getBasicInputAdapter();

        if (inputAdapter != null) {

            // Clears CalendarLoader's shared cache before each attempt, and again in onDestroy.
            CalendarLoader.clearCache();

            // Error recovery is turned off in schedule mode and on otherwise, so a scheduled
            // source is parsed strictly.
            AbstractAsyncTask task = new CalendarLoader(FavoriteImportFragment.this, animateAddView ? getMainActivity().getAdView() : getContentView(), new ImportConfiguration()
                    .setUseErrorRecovery(!isInSchedule())) {
                @Override
                public void onSuccess(Calendar result) {
                    onCalendarParsed(result);
                }

                public void onCalendarParsed(Calendar calendar) {
                    // The loader's own success handling is skipped when the ad view is the loading
                    // panel; that panel is reset later, after a delay, by finishImport.
                    if (!animateAddView) {
                        super.onSuccess(calendar);
                    }

                    finishImport(calendar, inputAdapter, getLoader(), animateAddView);
                }
            };

            // When checked, only the connection is tested instead of parsing the calendar.
            if (helpCheckBox.isChecked()) {
                // Connection-only path: runs a background existence check instead of parsing; the
                // CalendarLoader built above is used only on the other branch.
                new DialogTask<Void, Boolean>(FavoriteImportFragment.this, animateAddView ? getMainActivity().getAdView() : getContentView()) {
                    @Override
                    protected Boolean doInBackground(Void aVoid) throws IOException {
                        return testConnection(aVoid);
                    }

                    @Override
                    protected void onSuccess(Boolean result) {
                        onConnectionTested(result);
                    }

                    protected void onConnectionTested(Boolean result) {
                        // A failed check is reported through the normal error path as a
                        // FileNotFoundException, so the user sees the same error display as for a
                        // missing file.
                        if (!result) {
                            onError(new FileNotFoundException());
                        } else {
                            if (!animateAddView)
                                FavoriteImportFragment.this.getContentView().reset();
                            // Passes a null calendar; finishImport turns result == null into true
                            // for InsertFragment's last argument, the streamProcessing flag.
                            finishImport(null, inputAdapter, FavoriteImportFragment.this.getContentView(), animateAddView);
                        }
                    }

                    protected Boolean testConnection(Void aVoid) throws IOException {
                        // Asks the adapter for a connection handle tied to the current top
                        // calendar and checks existence; an IOException goes to the task's error
                        // handling.
                        return inputAdapter.getConnectionHandle(getContext(), FavoriteImportFragment.this.getTopCalendar()).exists(getContext());
                    }

                }.execute();
            } else {
                task.start2(inputAdapter);
            }
        }
    }

    /**
     * Common end of both paths. The view argument is the loading panel used by the check, which is
     * reset after 300 ms only when the ad view was used and no InsertFragment took over.
     */
    private void finishImport(Calendar result, CredentialInputAdapter inputAdapter, final LoadingErrorView view, final boolean animateAddView) {
        // One-click runs leave the remembered last source untouched, so a later manual visit still
        // offers the user's own last choice.
        if (!oneClick)
            preferences.saveLastInputAdapter(inputAdapter);

        Intent intent = new Intent();
        boolean directGoBack = false;

        // Root: schedule mode goes to ImportScheduleFragment; otherwise InsertFragment, which is
        // told via useMainPanel whether the ad view was the panel and resets it itself, hence
        // directGoBack.
        if (isRoot) {
            if (isInSchedule()) {
                startFragment(ImportScheduleFragment.class, ImportScheduleFragment.createOneClickArguments(getTopCalendar(), inputAdapter, oneClick), 0, true);
            } else {
                startFragment(InsertFragment.class, InsertFragment.createOneClickArguments(inputAdapter,
                        getTopCalendar(), oneClick, animateAddView, result == null), 0, true);
                directGoBack = true;
            }
        } else {
            // Non-root: the source is returned to the caller under the same "inputprovider" key
            // used in the arguments.
            intent.putExtra("inputprovider", inputAdapter);
            finishWithResult(intent);
        }

        if (animateAddView && !directGoBack) {
            // Example: a one-click insert from a schedule root leaves directGoBack false, so with
            // animateAddView true the ad view is reset 300 ms later.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.reset();
                }
            }, 300);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        favoriteView.inflateMenu(menu, inflater);
    }

    /**
     * Arguments win over preferences: a source in the arguments is shown (and auto-checked in
     * one-click mode), otherwise the last saved source is shown if one exists.
     */
    private void restoreInputAdapter() {
        if (getArguments() != null && getArguments().containsKey("inputprovider")) {
            CredentialInputAdapter adapter = (CredentialInputAdapter) getArguments().getSerializable("inputprovider");
            favoriteView.setBasicInputAdapter(adapter);

            if (oneClick) {
                startImport(true);
            }
        } else {
            CredentialInputAdapter adapter = preferences.getLastInputAdapter();
            if (adapter != null) {
                favoriteView.setBasicInputAdapter(adapter);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1023 goes to the favorite view; 8950 with RESULT_OK closes this fragment;
        // every other result goes to the base class.
        if (requestCode == 1023) {
            favoriteView.handleActivityResult(resultCode, data);
        } else if (requestCode == 8950 && resultCode == Activity.RESULT_OK) {
            cancelFragment();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(StringIds.fragment_favorite_import, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The favorite view gets the first chance at each menu item; only unhandled items reach
        // the base class.
        return favoriteView.handleMenuItem(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        CalendarLoader.clearCache();
        super.onDestroy();
    }

    @Override
    protected String getTitle() {
        return getString(ResourceIds.favorite_import_title);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }
}
