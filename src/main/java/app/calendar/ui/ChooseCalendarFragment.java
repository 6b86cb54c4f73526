/*
 * Lets the user pick a calendar and, from there, create, edit or delete calendars. It runs in a
 * root mode, which stores the pick as the default calendar, or a normal mode, which applies the
 * pick and closes. The selection lives in the calendar view; the buttons read it, and
 * showCalendarPanel or hideCalendarPanel refresh the panel, hint and select button from it. While
 * resumed, the fragment listens to the controller for calendar loads, so a selection that has
 * vanished hides the panel. Create and edit open CreateCalendarFragment, and onActivityResult
 * looks up the returned "id" extra in a freshly loaded calendar list.
 */
package app.calendar.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.calendar.task.DeleteCalendarTask;
import app.fragments.BaseCalendarFragment;
import app.fragments.FragmentListener;
import app.provider.proxy.BaseProvider;
import app.res.ids.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.support.CalendarTools;
import app.support.DialogFactory;
import app.support.ViewClickGuard;
import app.tags.TagHandler;
import app.ui.loading.LoadingErrorView;
import app.ui2.CalendarActivity;

import calendar.manager.CalendarManager;

import java.util.List;

import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.views.CalendarView;

public class ChooseCalendarFragment extends BaseCalendarFragment implements View.OnClickListener, FragmentListener, CalendarManager.CalendarListener, CalendarView.CalendarChangeListener {
    /**
     * Logger used only for the select-button log line in onClick.
     */
    private static final org.slf4j.Logger LOG12 = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.fragments" + ".calendar.ChooseCalendarFragment");

    private CalendarView calendarView;
    private View contentView2;
    private View editButton;
    private View createButton;
    private Button selectButton;
    private Preferences preferences;
    private View hintView;
    private View deleteButton;
    /**
     * Read from the "root" argument in onViewCreated; it decides between storing the pick as the
     * default and returning it.
     */
    private boolean rootMode;
    /**
     * Set when the activity's ad view was showing as this view was created, and commitPending then
     * makes it visible again. It is never reset, so repeated commits only set VISIBLE again.
     */
    private boolean hasPending = false;

    /**
     * Builds the arguments read in onViewCreated: the "root" flag plus the base arguments for the
     * given calendar, merged into one bundle.
     */
    public static Bundle createArguments(boolean rootMode, AndroidCalendar calendar) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("root", rootMode);
        bundle.putAll(BaseCalendarFragment.createBaseArgs(calendar));

        return bundle;
    }

    /**
     * updateHintVisibility reads the selected calendar's id, so the selection should be non-null
     * when this runs.
     */
    private void showCalendarPanel() {
        contentView2.setVisibility(View.VISIBLE);
        updateHintVisibility();
        updateSelectButton();
    }

    /**
     * A true argument enables interaction on the activity's calendar view and false disables it.
     * onResume passes false, so that view is locked while this fragment is in front, and onPause
     * passes true to unlock it. Nothing happens if the activity or its view is absent.
     */
    private void setProgressVisible(boolean visible) {
        CalendarActivity calendarActivity = getMainActivity();

        if ((calendarActivity != null) && (calendarActivity.getCalendarView() != null)) {
            if (visible) {
                calendarActivity.getCalendarView().enableInteraction();
            } else {
                calendarActivity.getCalendarView().disableInteraction();
            }
        }
    }

    /**
     * Hides the panel and hint together, then recomputes the select button's visibility from the
     * current selection.
     */
    private void hideCalendarPanel() {
        contentView2.setVisibility(View.GONE);
        hintView.setVisibility(View.GONE);
        updateSelectButton();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_choose_calendar, container, false);
    }

    @Override
    public void onDestroyView() {
        // Restores the ad view before the views go away, in case no button path already did so.
        commitPending();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Unlocks the activity's calendar view and stops calendar-load callbacks while paused;
        // onResume reverses both.
        setProgressVisible(true);
        getController().removeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        setProgressVisible(false);
        // Listening only between onResume and onPause keeps onCalendarsLoaded to the times the
        // fragment is in front.
        getController().addListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a non-null selection is stored; on restore, a missing key leaves the selection null
        // and the panel hidden.
        if (calendarView.getCalendar() != null) {
            outState.putSerializable("currentCalendar", calendarView.getCalendar());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        rootMode = getArguments().getBoolean("root");
        calendarView = (CalendarView) root.findViewById(ViewIds.choose_calendar_view);
        createButton = root.findViewById(ViewIds.choose_calendar_create);
        contentView2 = root.findViewById(ViewIds.choose_calendar_content);
        editButton = root.findViewById(ViewIds.choose_calendar_edit);
        hintView = root.findViewById(ViewIds.choose_calendar_hint);
        deleteButton = root.findViewById(ViewIds.choose_calendar_delete);
        selectButton = (Button) root.findViewById(ViewIds.select_button);

        selectButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        createButton.setOnClickListener(this);
        editButton.setOnClickListener(this);

        // A restored instance uses the saved selection, even when that is none; only a fresh start
        // falls back to the current top calendar.
        AndroidCalendar selected = null;
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("currentCalendar")) {
                selected = (AndroidCalendar) savedInstanceState.getSerializable("currentCalendar");
            }
        } else {
            selected = getTopCalendar();
        }

        // The view is used read-only here and may hold no calendar at all, which the null branch
        // below handles.
        calendarView.setPreventEdit(true);
        calendarView.setCanAcceptNull(true);
        calendarView.setDisplayType(CalendarView.DISPLAY_TYPE.FULL);
        calendarView.setOnCalendarChangedListener(this);
        calendarView.setCalendar(selected);

        if (selected == null) {
            hideCalendarPanel();
        } else {
            showCalendarPanel();
        }

        // Hide it while this fragment is shown, it is shown again when leaving
        if (getMainActivity().getAdView().isShown()) {
            // hasPending records that this fragment hid the ad view, so commitPending restores
            // only a view it hid itself.
            hasPending = true;
            getMainActivity().getAdView().setVisibility(View.GONE);
        }

        // Root mode labels the button as setting the default; otherwise it reads as a plain
        // selection.
        selectButton.setText(rootMode ? ResourceIds.choose_calendar_set_default
                : ResourceIds.choose_calendar_select);
    }

    /**
     * Asks for confirmation with the calendar's display name, then deletes the calendar through a
     * DeleteCalendarTask. The calendar and tag handler are captured up front, so the later
     * callbacks act on that calendar even if the selection changes in the meantime.
     */
    private void deleteCalendar() {
        final AndroidCalendar calendar = calendarView.getCalendar();
        final TagHandler tagHandler = TagHandler.create(null, calendar, BaseProvider.forResolver(
                getContext()), getContext());
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new DeleteTask(getActivity(),
                        getContentView()).start(calendar);
            }

            class DeleteTask extends DeleteCalendarTask {
                DeleteTask(Activity activity, LoadingErrorView contentView) {
                    super(activity, contentView);
                }

                @Override
                protected void showDeleteResult(final Integer result) {
                    super.showDeleteResult(result);

                    // A positive result counts as a deletion: the calendar's tag event is removed,
                    // and preferences and selections that point at the calendar are cleared. A
                    // result of zero or less only shows the result.
                    if (result > 0) {
                        tagHandler.deleteTagEvent();
                        onCalendarDeleted(calendar);
                    }
                }

                @Override
                protected void onSuccess(Object arg0) {
                    // The task's result is expected to be an Integer count; it goes through
                    // showDeleteResult so the cleanup above runs.
                    showDeleteResult((Integer) arg0);
                }
            }
        };

        DialogFactory.showRetryDialog(getActivity(), 0,
                listener, calendar.getDisplayName());
    }

    private void commitPending() {
        if (hasPending) {
            getMainActivity().getAdView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View sender) {
        ViewClickGuard.debounceClick(sender);
        if (sender == selectButton) {
            AndroidCalendar calendar = calendarView.getCalendar();
            LOG12.info("Selecting calendar, isRoot: {}, calendar: {}", rootMode,
                    (calendar != null) ? calendar.getId() : "null");
            // Selecting sets both the top and the base calendar to the pick, which may be null.
            setTopCalendar(calendar);
            setBaseCalendar(calendar);

            // Root mode also stores the id as the default calendar and keeps the fragment open,
            // then refreshes the button against the new top calendar.
            if (rootMode) {
                if (calendar != null) {
                    preferences.setDefaultCalendarId(calendar.getId());
                }

                updateSelectButton();
            } else {
                // In normal mode the ad view is restored before the fragment closes.
                commitPending();
                cancelFragment();
            }
        } else if (sender == deleteButton) {
            deleteCalendar();
        } else if (sender == createButton) {
            commitPending();
            // An empty bundle opens the form for a new calendar, while the edit branch passes the
            // selection so the form starts filled. Both pass 1, the same value onActivityResult
            // checks for.
            getMainActivity().startFragmentNow(CreateCalendarFragment.class, new Bundle(),
                    1, true);
        } else if (sender == editButton) {
            commitPending();
            getMainActivity().startFragmentNow(CreateCalendarFragment.class,
                    CreateCalendarFragment.createBaseArgs(calendarView.getCalendar()), 1, true);
        }
    }

    @Override
    public void onCalendarsLoaded(List<AndroidCalendar> calendars) {
        AndroidCalendar calendar = calendarView.getCalendar();
        if ((calendar != null) && (CalendarTools.findCalendarInList(calendar.getId(), calendars) !=
                null)) {
            showCalendarPanel();
        } else {
            hideCalendarPanel();
        }
    }

    /**
     * Clears every reference to the deleted calendar. A matching default id falls back to 0, a
     * matching one-click calendar turns off one-click import with a notice, and a matching top or
     * base calendar becomes null.
     */
    private void onCalendarDeleted(AndroidCalendar calendar) {
        if (calendar.getId() == preferences.getDefaultCalendarId()) {
            preferences.setDefaultCalendarId(0);
        }

        if (calendar.getId() == preferences.getOneClickCalendar()) {
            DialogFactory.showInfoText(getString(ResourceIds.one_click_calendar_removed), getContext());
            preferences.setUseOneClickImport(false);
        }

        AndroidCalendar selectedBaseCalendar = getBaseCalendar();
        AndroidCalendar selectedTopLevel = getTopCalendar();

        if ((selectedTopLevel != null) && (selectedTopLevel.getId() == calendar.getId())) {
            setTopCalendar(null);
        }

        if ((selectedBaseCalendar != null) && (calendar.getId() == selectedBaseCalendar.getId())) {
            setBaseCalendar(null);
        }

        // If only the base was cleared, it falls back to the top calendar: with base 5 and top 7,
        // deleting 5 leaves base 7.
        if ((getBaseCalendar() == null) && (getTopCalendar() != null)) {
            setBaseCalendar(getTopCalendar());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Request code 1 comes back from the create and edit form. On RESULT_OK the calendars are
        // reloaded and the one whose id came back in the "id" extra is selected; if none matches,
        // the selection stays unchanged.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                getController().requestCalendars(new CalendarManager.CalendarListener() {
                    @Override
                    public void onCalendarsLoaded(final List<AndroidCalendar> calendars) {
                        AndroidCalendar calendar = CalendarTools.findCalendarInList(data.getLongExtra
                                ("id", 0), calendars);
                        if (calendar != null) {
                            calendarView.setCalendar(calendar);
                            showCalendarPanel();
                        }
                    }
                });
            }
        } else if (requestCode == 123) {
            finishWithResult(null);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected String getTitle() {
        return getString(ResourceIds.choose_calendar_title);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferencesGen.getInstance(getContext());
    }

    /**
     * In normal mode the button shows whenever something is selected. In root mode it also hides
     * when the selection already is the top calendar: selection id 3 with top id 3 hides it, and
     * selection 3 with top 5 shows it.
     */
    private void updateSelectButton() {
        AndroidCalendar calendar = calendarView.getCalendar();
        AndroidCalendar topLevelCalendar = getTopCalendar();

        if (!rootMode) {
            selectButton.setVisibility((calendar == null) ? View.GONE : View.VISIBLE);
        } else {
            if ((calendar == null) || ((topLevelCalendar != null) && (calendar.getId() ==
                    topLevelCalendar.getId()))) {
                selectButton.setVisibility(View.GONE);
            } else {
                selectButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The hint is hidden only in normal mode when the selection is already the top calendar; root
     * mode always shows it.
     */
    private void updateHintVisibility() {
        AndroidCalendar topLevel = getTopCalendar();
        if (!rootMode && (topLevel != null) && (topLevel.getId() == calendarView.getCalendar()
                .getId())) {
            hintView.setVisibility(View.GONE);
        } else {
            hintView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCalendarSelected(AndroidCalendar selected) {
        // Every change the calendar view reports takes the show path.
        showCalendarPanel();
    }

    /**
     * Cancelling leaves the panel and the selection as they are.
     */
    @Override
    public void onSelectionCancelled() {
    }
}
