/*
 * Lets the user bind a home-screen widget to one stored schedule or one iCal account, with a title
 * and a theme, and stores that choice in preferences as a WidgetInfo. onCreate reads the widget id
 * from the launching intent; if preferences already hold info for it, the screen switches to edit
 * mode and prefills the title and theme. onResume loads the selectable items in a background task
 * and preselects the current one. Saving asks before taking over an item another widget already
 * uses, then writes the info, notifies the widget host and finishes with RESULT_OK.
 */
package tk.beldavio.ical.widget;

import android.accounts.Account;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import app.ui.ScheduleListAdapter;
import app.ui.loading.LoadingErrorView;
import app.ui2.AppConstants;
import app.ui2.BaseActivity;

import app.calendar.task.DialogTask;

import app.resources.ColorIds;
import app.res.ids.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import app.support.DialogFactory;
import app.support.ViewClickGuard;

import calendar.manager.CalendarManager;

import tk.beldavio.android.deprecatedutils.views.SectionListView;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.Schedule.TYPE;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.views.NameView;

/**
 * The configuration screen for the widget. The user picks a schedule or an
 * iCal account, enters a title and a theme, and taps save to configure the
 * widget.
 */
public class ConfigureWidgetActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private ScheduleListAdapter adapter;
    private SectionListView listView;
    /**
     * Taken from the launching intent; 0 when the extra is missing.
     */
    private int appWidgetId;
    private Preferences preferences;
    private View addButton, saveButton;
    private RadioButton checkedModeButton, otherModeButton;
    private NameView nameView;
    private View listContainer;
    /**
     * The info being edited. It stays null for a new widget until saveWidget creates one.
     */
    private WidgetInfo widgetInfo;
    /**
     * True only when stored info was found for appWidgetId in onCreate, which also means
     * widgetInfo is non-null while it is true.
     */
    private boolean editMode = Boolean.FALSE;
    private LinearLayout buttonContainer;
    private View leftPanel, rightPanel;

    @Override
    protected void onResume() {
        super.onResume();

        LoadingErrorView errorView = findViewById(ViewIds.loadingErrorView);
        // Items reload on every resume, so schedules created after tapping the add button show up
        // on return.
        new LoadItemsTask(this, errorView).execute();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reached when the activity handles the change itself instead of being recreated, so the
        // layout must be adjusted by hand here.
        applyOrientation();
    }

    private void applyOrientation() {
        int orientation = getResources().getConfiguration().orientation;

        // Landscape puts the two panels side by side with width 0 and equal weight 1. Portrait
        // stacks them at full width with weight 0.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            buttonContainer.setOrientation(LinearLayout.HORIZONTAL);

            setLayoutWeight(leftPanel, 0, 1);
            setLayoutWeight(rightPanel, 0, 1);
        } else {
            buttonContainer.setOrientation(LinearLayout.VERTICAL);
            setLayoutWeight(leftPanel, LinearLayout.LayoutParams.MATCH_PARENT, 0);
            setLayoutWeight(rightPanel, LinearLayout.LayoutParams.MATCH_PARENT, 0);
        }
    }

    private void setLayoutWeight(View view, int width, int weight) {
        // Changes the view's existing layout params object in place.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        layoutParams.width = width;
        layoutParams.weight = weight;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferencesGen.getInstance(this);

        setContentView(LayoutIds.configureWidgetActivity);

        // Find the widget id from the intent.
        Intent intent = getIntent();

        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

        // Only positive ids are looked up, so a missing extra always starts a new widget.
        if (appWidgetId > 0) {
            widgetInfo = WidgetInfo.loadByWidgetId(preferences, appWidgetId);

            if (widgetInfo != null) {
                editMode = true;
            }
        }

        adapter = new ScheduleListAdapter();

        listView = findViewById(ViewIds.widgetList);

        View footer = new View(this);
        // An empty footer of fixed height adds blank space below the last row.
        footer.setLayoutParams(new AbsListView.LayoutParams(0, getResources().getDimensionPixelSize(ColorIds.listFooterHeight)));
        listView.addFooterView(footer);

        addButton = findViewById(ViewIds.widgetAdd);
        saveButton = findViewById(ViewIds.widgetSave);
        listContainer = findViewById(ViewIds.widgetListContainer);
        nameView = findViewById(ViewIds.nameView);
        checkedModeButton = findViewById(ViewIds.widgetThemeDefault);
        otherModeButton = findViewById(ViewIds.widgetThemeOther);
        buttonContainer = findViewById(ViewIds.widgetButtonContainer);
        leftPanel = findViewById(ViewIds.widgetLeftPanel);
        rightPanel = findViewById(ViewIds.widgetRightPanel);

        LayoutInflater inflater = LayoutInflater.from(this);

        listView.setPinnedHeaderView(inflater.inflate(LayoutIds.listPinnedHeader, listView, false));
        View emptyView = findViewById(ViewIds.widgetEmpty);
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Cleanup runs off the main thread, and any exception is swallowed so a failure there
        // cannot affect the screen.
        new Thread() {
            @Override
            public void run() {
                try {
                    removeStaleWidgets();
                } catch (Exception e) {
                    // ignore
                }
            }
        }.start();

        nameView.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On the Next action the soft keyboard is toggled. Returning true consumes every
                // editor action, not just Next.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, 0);
                }
                return true;
            }
        });

        if (widgetInfo != null) {
            nameView.setName(widgetInfo.getTitle());
            // A stored theme equal to defaultTheme checks the first radio button; any other value
            // checks the second.
            if (widgetInfo.getTheme() == WidgetInfo.defaultTheme) {
                checkedModeButton.setChecked(true);
            } else {
                otherModeButton.setChecked(true);
            }
        }

        addButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // Sets the first layout here, because onConfigurationChanged runs only on later changes.
        applyOrientation();
    }

    /**
     * Removes the settings of widgets that no longer exist.
     */
    private void removeStaleWidgets() {
        Context context = this;
        List<Integer> widgetIds = new ArrayList<Integer>();

        // Get all ids
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Ids of widgets of this provider that currently exist; any stored info whose id is
        // missing here is stale.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, StartWidget.class));
        for (int widgetId : allWidgetIds) {
            widgetIds.add(widgetId);
        }

        Database db = Database.getInstance(context);
        List<Schedule> schedules = db.getSchedules(TYPE.values());
        for (Schedule schedule : schedules) {
            WidgetInfo widgetInfo = WidgetInfo.loadByScheduleId(preferences, schedule.getId());
            // CALDAV schedules are skipped here; account-bound widgets are checked by account name
            // in the loop below.
            if (!(schedule.getType() == TYPE.CALDAV) && widgetInfo != null) {
                if (!widgetIds.contains(widgetInfo.getWidgetId())) {
                    WidgetInfo.deletePrefs(preferences, widgetInfo);
                }
            }

        }

        AccountHelper accountHelper = new AccountHelper(this);
        // A second pass over account-bound widgets, looked up by iCal account name.
        Account[] accounts = accountHelper.getICalAccounts();
        for (Account account : accounts) {
            WidgetInfo widgetInfo = WidgetInfo.loadByAccountName(preferences, account.name);
            if (widgetInfo != null) {
                if (!widgetIds.contains(widgetInfo.getWidgetId())) {
                    WidgetInfo.deletePrefs(preferences, widgetInfo);
                }
            }
        }

    }

    private void saveWidget(Schedule schedule, Account account, String title) {
        // Prefs of existing info are deleted before the new values are written, so keys tied to an
        // old schedule or account are not left behind.
        if (widgetInfo == null) {
            widgetInfo = new WidgetInfo();
        } else {
            WidgetInfo.deletePrefs(preferences, widgetInfo);
        }

        // Callers pass exactly one of schedule and account. A schedule sets its id and type; an
        // account sets its name and type CALDAV.
        if (schedule != null) {
            widgetInfo.setScheduleId(schedule.getId());
            widgetInfo.setType(schedule.getType());
        } else {
            widgetInfo.setAccountName(account.name);
            widgetInfo.setType(TYPE.CALDAV);
        }
        widgetInfo.setTitle(title);
        widgetInfo.setWidgetId(appWidgetId);

        // The first radio button maps to defaultTheme; otherwise WidgetInfo.formatVersion is
        // stored as the theme value.
        if (checkedModeButton.isChecked()) {
            widgetInfo.setTheme(WidgetInfo.defaultTheme);
        } else {
            widgetInfo.setTheme(WidgetInfo.formatVersion);
        }
        WidgetInfo.savePrefs(preferences, widgetInfo);

        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        // The widget host expects the configured widget id back in the result intent.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // On API 16 and later, updating the options with an empty bundle makes the system send the
        // widget provider an options-changed broadcast. Older versions request a status update
        // through the job service instead.
        if (Build.VERSION.SDK_INT >= 16) {
            Bundle extras = new Bundle();
            AppWidgetManager.getInstance(this).updateAppWidgetOptions(appWidgetId, extras);
        } else {
            JobService.requestWhoIsLeft("WidgetConfigure", this, "tk.beldavio.icalimportexport.JOB_SERVICE_STATUS_UPDATE");
        }

        if (editMode) {
            Toast.makeText(this, getString(ResourceIds.widgetUpdated), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(ResourceIds.widgetCreated), Toast.LENGTH_SHORT).show();
        }
        // The toast depends on editMode, but the result is always RESULT_OK and the activity
        // closes.
        setResult(RESULT_OK, resultValue);
        finish();
    }

    private void removeObsoletePreferences() {
        final AppWidgetManager gm = AppWidgetManager.getInstance(this);
        // Existing widget ids go into a set for lookups; a null array leaves the set empty, which
        // makes every stored widget entry obsolete.
        final int[] appWidgetIds = gm.getAppWidgetIds(new ComponentName(this,
                StartWidget.class));
        Set<Integer> widgetIds = new HashSet<Integer>();
        if (appWidgetIds != null) {
            for (int appWidgetId : appWidgetIds) {
                widgetIds.add(appWidgetId);
            }
        }

        Map<String, ?> allPrefs = preferences.getShared().getAll();
        List<String> prefsToRemove = new ArrayList<String>();
        for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
            // Matches keys that are exactly "widget" followed by digits, with startsWith as a
            // quick pre-filter. For example, "widget42" gives substring(6) = "42", so widget id
            // 42.
            if (entry.getKey().startsWith("widget")
                    && entry.getKey().matches("widget[0-9]+")) {
                int widgetId = Integer.parseInt(entry.getKey().substring(6));
                if (!widgetIds.contains(widgetId)) {
                    // For a widget that no longer exists, its value is parsed as WidgetInfo, and
                    // both its widget key and schedule key are queued for removal.
                    WidgetInfo info = WidgetInfo.parse((String) entry
                            .getValue());
                    if (info != null) {
                        prefsToRemove.add(info.getWidgetPrefKey());
                        prefsToRemove.add(info.getSchedulePrefKey());
                    }
                }
            }
        }
        // Keys are collected first and removed afterwards in one editor commit, so the map from
        // getAll is only read while iterating.
        if (prefsToRemove.size() > 0) {
            final SharedPreferences.Editor editor = preferences.getShared().edit();
            for (String p : prefsToRemove) {
                editor.remove(p);
            }
            preferences.commit(editor);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        ViewClickGuard.debounceClick(v);
        if (v == addButton) {
            // Opens the launcher screen so the user can create a schedule; onResume reloads the
            // list on return.
            startActivity(new Intent(this, AppConstants.launcherClass));
        } else if (v == saveButton) {
            save();
        }
    }

    /**
     * The dialog arguments are unused. After the other widget's prefs are removed, save runs
     * again; its lookup now finds no conflict, so it goes on to store this widget.
     */
    private void runAndSave(Runnable runnable, DialogInterface dialog, int which) {
        runnable.run();
        // after removal the actual save
        save();
    }

    private void confirmThen(Runnable runnable) {
        // Cancel passes no handler, so declining leaves both widgets unchanged.
        DialogFactory.showOkCancelDialogById(this, ResourceIds.widgetReplaceTitle, ResourceIds.widgetReplaceMessage, (dialog, which) -> runAndSave(runnable, dialog, which), null);
    }

    private void removeScheduleWidget(WidgetInfo widgetInfo) {
        WidgetInfo.deletePrefs(preferences, widgetInfo);
    }

    private void removeAccountWidget(WidgetInfo widgetInfo) {
        WidgetInfo.deletePrefs(preferences, widgetInfo);
    }

    private void save() {
        Object selectedItem = adapter.getSelectedItem();
        // Nothing selected shows a toast and keeps the screen open.
        if (selectedItem == null) {
            Toast.makeText(this, getString(ResourceIds.widgetNothingSelected), Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        if (selectedItem instanceof Schedule) {
            Schedule schedule = (Schedule) selectedItem;

            // The conflict check is skipped when editing and keeping the same schedule, since that
            // stored info belongs to this widget. For example, editing a widget on schedule 5 and
            // keeping 5 shows no dialog, while picking 7, already used by another widget, asks
            // first. Short-circuit evaluation means widgetInfo is dereferenced only in edit mode.
            if (!editMode || widgetInfo.getScheduleId() != schedule.getId()) {
                // This local shadows the field and holds the other widget's info, which
                // confirmThen deletes.
                WidgetInfo widgetInfo = WidgetInfo.loadByScheduleId(preferences, schedule.getId());
                if (widgetInfo != null) {
                    confirmThen(() -> removeScheduleWidget(widgetInfo));
                    return;
                }
            }
        } else if (selectedItem instanceof Account) {
            Account account = (Account) selectedItem;

            // TextUtils.equals compares the names without failing on a null stored account name.
            if (!editMode || !TextUtils.equals(widgetInfo.getAccountName(), account.name)) {
                WidgetInfo widgetInfo = WidgetInfo.loadByAccountName(preferences, account.name);
                if (widgetInfo != null) {
                    confirmThen(() -> removeAccountWidget(widgetInfo));
                    return;
                }
            }
        } else {
            // Any item that is neither a Schedule nor an Account is ignored without saving.
            return;
        }

        // If the name is not valid, nothing is saved and the activity stays open.
        if (nameView.isValid()) {
            if (selectedItem instanceof Schedule) {
                saveWidget((Schedule) selectedItem, null, nameView.getName());
            } else {
                saveWidget(null, (Account) selectedItem, nameView.getName());
            }
        }
    }

    private void selectCurrent(List<?> schedules) {
        if (widgetInfo == null) {
            return;
        }

        // Info without an account name is treated as schedule-based and matched by schedule id;
        // otherwise it is matched by account name, ignoring case.
        if (!widgetInfo.hasAccountName()) {
            // Schedule based widget

            for (Object item : schedules) {
                if (item instanceof Schedule) {
                    if (((Schedule) item).getId() == widgetInfo.getScheduleId()) {
                        // Only the first match is selected, and the list scrolls to its index in
                        // the loaded item list.
                        adapter.setSelectedItem(item);
                        listView.setSelection(schedules.indexOf(item));
                        return;
                    }
                }
            }
        } else {
            for (Object account : schedules) {
                if (account instanceof Account && ((Account) account).name.equalsIgnoreCase(widgetInfo.getAccountName())) {
                    adapter.setSelectedItem(account);
                    listView.setSelection(schedules.indexOf(account));
                    return;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Object item = adapter.getItem(position);

        // Tapping only marks the item; nothing is stored until the save button is pressed.
        adapter.setSelectedItem(item);
    }

    private class LoadItemsTask extends DialogTask<Void, List> {

        /**
         * Filled by the calendar callback before the latch is released, then read after the await.
         */
        private List calendars;

        @Override
        protected List doInBackground(Void argument) throws InterruptedException {

            // Clean up preferences of widgets that no longer exist
            removeObsoletePreferences();

            // The calendars arrive through a callback, so the latch blocks this thread until
            // onCalendarsLoaded runs once. An interrupt ends the load with InterruptedException.
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            ConfigureWidgetActivity.this.getLifecycleManager().requestCalendars(new CalendarManager.CalendarListener() {
                @Override
                public void onCalendarsLoaded(List calendars) {
                    LoadItemsTask.this.calendars = calendars;
                    countDownLatch.countDown();
                }
            });
            countDownLatch.await();
            Database db = Database.getInstance(getContext());
            List schedules;
            List items = new ArrayList();
            schedules = new ArrayList();
            // Schedules of types IMPORT, EXPORT and TRANSFER are gathered in that order, and null
            // results are skipped; CALDAV entries come only from the iCal accounts added below.
            List<Schedule> dbSchedules = db.getSchedules(TYPE.IMPORT, Boolean.FALSE);
            if (dbSchedules != null) {
                schedules.addAll(dbSchedules);
            }
            dbSchedules = db.getSchedules(TYPE.EXPORT, Boolean.FALSE);
            if (dbSchedules != null) {
                schedules.addAll(dbSchedules);
            }
            dbSchedules = db.getSchedules(TYPE.TRANSFER, Boolean.FALSE);
            if (dbSchedules != null) {
                schedules.addAll(dbSchedules);
            }
            // The loaded calendars are attached to the schedules before they are listed.
            Schedule.attachCalendars(schedules, calendars);

            for (Object item : schedules) {
                items.add(item);
            }

            AccountHelper accountHelper = new AccountHelper(ConfigureWidgetActivity.this);
            Account[] accounts = accountHelper.getICalAccounts();

            // Accounts come after all schedules, so the list shows schedules first, then accounts.
            for (Account account : accounts) {
                items.add(account);
            }

            return items;
        }

        private LoadItemsTask(Activity activity, LoadingErrorView loadingErrorView) {
            super(activity, loadingErrorView);
        }

        @Override
        protected void onSuccess(List items) {
            super.onSuccess(items);
            // A null or empty result hides both the list and the save button, so nothing can be
            // saved.
            listContainer.setVisibility(items == null || items.size() == 0 ? View.GONE : View.VISIBLE);
            saveButton.setVisibility(items == null || items.size() == 0 ? View.GONE : View.VISIBLE);
            adapter.setItems(items);
            // Runs after setItems so that the selected item is one of the adapter's current items.
            selectCurrent(items);
        }
    }
}
