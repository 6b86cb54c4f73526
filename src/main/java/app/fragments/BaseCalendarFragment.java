/*
 * Keeps a base calendar, an optional top calendar, a schedule flag and a request code for a
 * fragment, and hands a result back to the host activity when the fragment finishes. The static
 * put and create helpers write bundle keys, and onCreate reads those keys from saved state or from
 * the arguments. onSaveInstanceState writes them again so a recreated fragment gets the same
 * values. On view creation it blocks touches from reaching views beneath it and finds a loading
 * view. If a subclass opts in through requiresLicense, it also runs a license check that shows
 * dialogs and then calls onLicenseResult. Finishing pops the fragment and passes the request code,
 * result code and calendars to the activity's onActivityResult.
 */
package app.fragments;

import static app.resources.ViewIds.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import calendar.manager.CalendarManager;
import app.calendar.task.LicenseCheckTask;
import app.support.DialogFactory;
import app.tasks.FragmentChecker;
import app.ui.loading.LoadingErrorView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.MainActivity;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.licensing.License;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.model.models.AndroidCalendar;

public abstract class BaseCalendarFragment extends Fragment {

    private static final Logger LOG = LoggerFactory.getLogger(BaseCalendarFragment.class);

    /**
     * Found in onViewCreated, so it is null before then, and it stays null if the layout has
     * neither loader id.
     */
    private LoadingErrorView contentView;
    /**
     * Top is optional: getTopCalendar returns the base whenever top is null, so callers see a
     * calendar as long as a base is set.
     */
    private AndroidCalendar topCalendar, baseCalendar;
    private boolean inSchedule;
    /**
     * Read from the bundle in onCreate, with 0 when the key is absent, and sent back as the
     * request code of each result this fragment delivers.
     */
    private int requestCode;
    /**
     * Starts as RESULT_OK and becomes RESULT_CANCELED only through setResultCode, for example from
     * finishFragment(true).
     */
    private int resultCode = Activity.RESULT_OK;

    // #################################################################################################################
    //
    // Lifecycle methods
    //
    // #################################################################################################################

    protected abstract String getTitle();

    protected abstract String getSubtitle();

    public boolean isUnlicensed() {
        return !new FragmentChecker(this).canContinue();
    }

    /**
     * Returns the bundle it was given so calls can be chained, as putCalendars does.
     */
    public static Bundle putBaseCalendar(Bundle bundle, AndroidCalendar baseCalendar) {
        bundle.putSerializable("baseCalendar", baseCalendar);
        return bundle;
    }

    /**
     * A null calendar is stored as a null entry, which onCreate reads back as null.
     */
    public static Bundle putCalendars(Bundle bundle, AndroidCalendar baseCalendar,
                                      AndroidCalendar topCalendar) {
        bundle.putSerializable("topCalendar", topCalendar);
        putBaseCalendar(bundle, baseCalendar);
        return bundle;
    }

    public static Bundle putInSchedule(Bundle bundle, boolean inSchedule) {
        bundle.putBoolean("inSchedule", inSchedule);
        return bundle;
    }

    /**
     * Stores the calendar under "calendar", a key separate from the "baseCalendar" and
     * "topCalendar" keys that onCreate restores.
     */
    public static Bundle createCalendarArgs(AndroidCalendar androidCalendar, boolean inSchedule) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("calendar", androidCalendar);
        bundle.putBoolean("inSchedule", inSchedule);
        return bundle;
    }

    public static Bundle createArgs(AndroidCalendar androidCalendar, boolean inSchedule) {
        return createCalendarArgs(androidCalendar, inSchedule);
    }

    /**
     * Delegates with inSchedule false, so the calendar is stored under "calendar" and not under
     * "baseCalendar".
     */
    public static Bundle createBaseArgs(AndroidCalendar baseCalendar) {
        return createCalendarArgs(baseCalendar, false);
    }

    public static Bundle createInScheduleArgs(boolean inSchedule) {
        return putInSchedule(new Bundle(), inSchedule);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets this fragment take part in the options menu, so onCreateOptionsMenu is called and
        // can remove items.
        setHasOptionsMenu(true);

        LOG.debug("Fragment created: {}/{}", getClass().getName(), hashCode());

        // Saved state wins over getArguments(), so the arguments are used only when nothing was saved.
        Bundle bundle = savedInstanceState;

        if (bundle == null) {
            bundle = getArguments();
        }

        if (bundle != null) {
            setBaseCalendar((AndroidCalendar) bundle.getSerializable("baseCalendar"));
            setTopCalendar((AndroidCalendar) bundle.getSerializable("topCalendar"));

            // A missing key falls back to request code 0 and inSchedule false.
            requestCode = bundle.getInt("requestCode", 0);
            inSchedule = bundle.getBoolean("inSchedule");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Writes the same keys onCreate reads. Because getTopCalendar() falls back to the base, a
        // restored fragment gets top equal to base whenever no separate top was set.
        putInSchedule(bundle, inSchedule);
        putCalendars(bundle, getBaseCalendar(), getTopCalendar());
        bundle.putInt("requestCode", requestCode);

        super.onSaveInstanceState(bundle);
    }

    private String describeCalendar(AndroidCalendar calendar) {
        // Builds a log label that tolerates null; a calendar with id 7 named Work gives "7 Work".
        return calendar == null ? null : calendar.getId() + " " + calendar.getDisplayName();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Disable reading and interaction with background
        view.setBackgroundColor(Color.WHITE);
        // Setting a click listener makes the root view clickable, so taps on empty areas are
        // consumed here instead of reaching a fragment below.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Intentionally do nothing
            }
        });

        // A layout may use either id; the second lookup is tried only when the first finds
        // nothing.
        contentView = view.findViewById(_loaderView);

        if (contentView == null) {
            contentView = view.findViewById(_loaderContent);
        }

        // Runs only when a subclass overrides requiresLicense. The activity is captured now so the
        // later callback can use it.
        if (requiresLicense()) {
            final MainActivity mainActivity = getMainActivity();
            new LicenseCheckTask(this, contentView) {
                protected void handleResult(Pair result) {

                    // Runs the parent task's success handling first, then shows a dialog. Error
                    // and unlicensed states get the license dialog, free and trial states get the
                    // trial dialog with a premium listener, and any other state gets no dialog.
                    super.onSuccess(result);

                    if (result.first == LicenseController.LICENSE.PREMIUM_LICENSE_ERROR
                            || result.first == LicenseController.LICENSE.PREMIUM_UNLICENSED
                            || result.first == LicenseController.LICENSE.FREE_LICENSE_ERROR) {
                        LOG.error("License error: {}", result.first);
                        DialogFactory.showLicenseDialog(mainActivity, (LicenseController.LICENSE) result.first, null);
                    } else if (result.first == LicenseController.LICENSE.FREE_TRIAL
                            || result.first == LicenseController.LICENSE.FREE) {
                        DialogFactory.showTrialDialog(mainActivity, (License) result.second, mainActivity.createPremiumListener());
                    }

                    // Called for every result, after any dialog has been shown.
                    onLicenseResult((LicenseController.LICENSE) result.first);
                }

                @Override
                protected void onSuccess(Object result) {
                    // Receives the raw result and narrows it to a Pair for handleResult.
                    handleResult((Pair) result);
                }
            }.checkLicense();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Off by default; a subclass returns true here to run the license check in onViewCreated.
     */
    protected boolean requiresLicense() {
        return false;
    }

    /**
     * Hook with an empty default body; it receives the license state after the check's dialogs.
     */
    protected void onLicenseResult(LicenseController.LICENSE result) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LOG.debug("Fragment destroyed: {}/{}", getClass().getName(), hashCode());

    }

    public void onDataChanged() {

    }

    /**
     * Only logs; subclasses override it and call super first.
     */
    public void refresh() {
        LOG.info("Refreshing: [{}]", getClass().getSimpleName());
    }

    /**
     * Depends on the host being a MainActivity, because getMainActivity casts the activity.
     */
    protected CalendarManager getController() {
        return getMainActivity().getLifecycleManager();
    }

    /**
     * Called from onResume and onVisible so the title follows whichever fragment is showing. A
     * host with no support action bar is skipped.
     */
    public void updateActionBar() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getTitle());
            actionBar.setSubtitle(getSubtitle());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateActionBar();
    }

    // #################################################################################################################
    //
    // Activity launch helpers
    //
    // #################################################################################################################

    protected void startFragment(Class clazz, Bundle args, int requestCode, boolean calculateTitle) {
        // The activity shows the target, and requestCode comes back to the activity with the
        // target's result.
        getMainActivity().startFragmentNow(clazz, args, requestCode, calculateTitle);
    }

    public void startActivityFragment(Class clazz, Bundle args, int requestCode, boolean calculateTitle) {
        // Unlike startFragment, this goes through startFragmentOrChooser with a final true flag.
        getMainActivity().startFragmentOrChooser(clazz, args, requestCode, calculateTitle, true);
    }

    // #################################################################################################################
    //
    // Result management
    //
    // #################################################################################################################

    private Intent buildResultIntent() {
        // Carries only the calendars, under the same keys that onCreate reads.
        Intent result = new Intent();
        Bundle bundle = new Bundle();
        putCalendars(bundle, getBaseCalendar(), getTopCalendar());
        result.putExtras(bundle);
        return result;
    }

    private void sendResultToActivity() {
        // Returns early when detached. The request and result codes sent are the ones this
        // fragment holds.
        StartActivity activity = (StartActivity) getMainActivity();
        if (activity == null) {
            return;
        }
        activity.onActivityResult(requestCode, resultCode, buildResultIntent());
    }

    /**
     * The host is read before the fragment is popped. If popBackStackImmediate() throws, the fallback removes
     * this fragment in a transaction. Any failure there is swallowed so that the result is still
     * delivered.
     */
    public void finishWithResult(Intent result) {

        StartActivity activity = (StartActivity) getMainActivity();

        try {
            getFragmentManager().popBackStackImmediate();
        } catch (Exception e) {

            try {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.remove(this);
                transaction.commitAllowingStateLoss();
            } catch (Exception e1) {

            }
        }

        // If no activity was attached on entry, the fragment is still popped but no result is
        // sent.
        if (activity != null) {
            // Copies any extras the caller set, marks them as coming from a fragment, and writes
            // this fragment's calendars over the calendar keys. For example, a caller's "adapter"
            // extra survives next to baseCalendar and topCalendar.
            Bundle extras = result.getExtras() != null ? new Bundle(result.getExtras()) : new Bundle();
            extras.putBoolean("resultFromFragment", true);
            putCalendars(extras, getBaseCalendar(), getTopCalendar());
            result.putExtras(extras);
            activity.onActivityResult(requestCode, resultCode, result);
        }
    }

    public void finishFragment(boolean canceled) {
        if (canceled) {
            // The cancel code stays in the field, so any later result from this instance also
            // reports it.
            setResultCode(Activity.RESULT_CANCELED);
        }
        finishWithResult(new Intent());
    }

    public void cancelFragment() {
        finishFragment(false);
    }

    /**
     * The back key on a stacked fragment: leaves it like finishFragment, so the activity gets the
     * result and the calendars.
     */
    public void navigateBack(boolean canceled) {
        finishFragment(canceled);
    }

    /**
     * The calendar list came back empty: the calendars this fragment held are gone.
     */
    public void onNoCalendars() {
        // Base is cleared before top, so the activity update made inside setTopCalendar sees null
        // and not the old base calendar.
        setBaseCalendar(null);
        setTopCalendar(null);
    }

    /**
     * The fragment is shown again (a fragment above it was popped): its title and calendar return
     * to the bars, as on resume.
     */
    public void onVisible() {
        updateActionBar();
        // Skips the activity update when the host is not a MainActivity.
        if (getActivity() instanceof MainActivity) {
            getMainActivity().updateCalendarWhenReady(getTopCalendar(), this);
        }
    }

    /**
     * Scans the back stack from the top for an entry named after the class. If one is found, it
     * pops down to that entry and leaves it on top; otherwise it pops every entry. In both cases
     * the activity then gets this fragment's result.
     */
    protected void navigateBackTo(Class clazz) {
        String name = clazz.getName();

        boolean canNavigate = false;
        int backStackEntryCount = getFragmentManager().getBackStackEntryCount();
        for (int i = backStackEntryCount - 1; i >= 0; i--) {
            FragmentManager.BackStackEntry backStackEntry = getFragmentManager().getBackStackEntryAt(i);
            if (TextUtils.equals(name, backStackEntry.getName())) {
                canNavigate = true;
                break;
            }
        }

        if (canNavigate) {
            // Flag 0 keeps the named entry itself on the stack.
            getFragmentManager().popBackStackImmediate(name, 0);
        } else {
            // A null name with the inclusive flag clears the whole back stack.
            getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        sendResultToActivity();
    }

    /**
     * Clears the whole back stack, then sends a result that carries only the calendars.
     */
    protected void popBackStack() {
        getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        sendResultToActivity();
    }

    // #################################################################################################################
    //
    // Getters & Setters
    //
    // #################################################################################################################

    public void setTopCalendar(AndroidCalendar topCalendar) {
        LOG.debug("Setting topcalendar in [{}]: {}", getClass().getSimpleName(), describeCalendar(topCalendar));

        this.topCalendar = topCalendar;

        // Reports the effective top calendar, which is the base when the argument is null, and not
        // necessarily the argument itself.
        if (getActivity() instanceof MainActivity) {
            getMainActivity().updateCalendarWhenReady(getTopCalendar(), this);
        }
    }

    public AndroidCalendar getTopCalendar() {
        LOG.trace("Getting topcalendar in [{}]: t[{}], b[{}]", new Object[]{getClass().getSimpleName(), describeCalendar(topCalendar), describeCalendar(baseCalendar)});
        return topCalendar == null ? baseCalendar : topCalendar;
    }

    public AndroidCalendar getBaseCalendar() {
        LOG.trace("Getting basecalendar in [{}]: t[{}], b[{}]", new Object[]{getClass().getSimpleName(), describeCalendar(topCalendar), describeCalendar(baseCalendar)});
        return baseCalendar;
    }

    public void setBaseCalendar(AndroidCalendar baseCalendar) {
        LOG.debug("Setting basecalendar in [{}]: {}", getClass().getSimpleName(), describeCalendar(baseCalendar));

        // Does not notify the activity, unlike setTopCalendar, even though a new base can change
        // what getTopCalendar returns.
        this.baseCalendar = baseCalendar;
    }

    public boolean isInSchedule() {
        return inSchedule;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public LoadingErrorView getContentView() {
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Takes the items with these ids out of the menu before the superclass runs; subclasses
        // that call super first then add their own items.
        int[] mToRemove = new int[] {_subscriptionOptionGroup_, _logGroup_};
        for (int r : mToRemove) {
            menu.removeItem(r);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    protected MainActivity getMainActivity() {
        // A plain cast, so it returns null when the fragment is detached.
        return (MainActivity) getActivity();
    }
}
