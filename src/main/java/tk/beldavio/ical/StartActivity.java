/*
 * Entry activity that starts a StartLaunchTask on each create and each new intent; the task checks
 * permissions and then calls back into canProceed. From there the activity takes one of three
 * paths: it replays a fragment stack carried by the intent, runs the calendar-selection import
 * flow for an input adapter, or only loads calendars. All calendar loading goes through
 * loadCalendarsAndRun, which picks the import calendar from preferences, refreshes the current
 * calendar fragment and then runs an optional ActionCallback. onCreate sets the preferences field
 * before the first launch task starts, and the later methods read it.
 */
package tk.beldavio.ical;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import app.resources.ResourceIds;
import app.resources.StringIds;

import app.calendar.task.BootUpTask;

import app.fragments.BaseCalendarFragment;
import app.fragments.FavoriteImportFragment;
import app.support.CalendarTools;
import app.support.DialogFactory;
import app.tasks.ActivityChecker;
import app.ui.loading.LoadingErrorView;

import calendar.manager.CalendarManager;

import tk.beldavio.android.utils.logging.AndroidLogger;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.models.AndroidCalendar;

import navigation.FragmentStackBuilder;

public class StartActivity extends MainActivity {

    /**
     * The logger is looked up by a fixed name string, not by the class object.
     */
    private static final org.slf4j.Logger logger =
            org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.StartActivity");
    private Preferences preferences;
    /**
     * Holds the most recent launch task. Each new intent replaces it, and permission results with
     * request code 200 are routed to it.
     */
    private BootUpTask launchTask;

    /**
     * One-shot action run after calendars have loaded; ResumeIntentCallback and the import flow
     * supply it.
     */
    interface ActionCallback {
        void run();
    }




    /**
     * Builds a fresh StartLaunchTask for the given intent, passing this activity as both owner and
     * context and the ad view as its loading view, then starts it with the permission check. Needs
     * preferences to be set already.
     */
    private void startLaunchTask(
                       final Intent intent) {
        launchTask =
                new StartLaunchTask(this, this, getAdView(), preferences, intent);
        launchTask.checkPermissionsThenStart(intent);
    }



    /**
     * Loads calendars, then opens FavoriteImportFragment with one-click arguments built from the
     * loaded calendar. Request code 123 is the one onActivityResult uses to finish this activity
     * afterwards.
     */
    private void launchCalendarSelection(final BasicInputAdapter adapter, final boolean showDialog) {
        final LoadingErrorView loading = new LoadingErrorView(this, new LoadingErrorView.LoadingViewStyle());
        // showDialog is also passed as oneClickAllowed, so the one-click calendar is only
        // considered on the dialog path.
        loadCalendarsAndRun(loading, showDialog, new ActionCallback() {
            @Override
            public void run() {
                // getCalendar2 returns the calendar that loadCalendarsAndRun stored just before
                // running this callback.
                final Bundle arguments = FavoriteImportFragment.createOneClickArguments(true, getCalendar2(), !showDialog, adapter, true);
                startFragmentNow(FavoriteImportFragment.class, arguments, 123, false);
            }
        });
    }


    /**
     * Example: with oneClickAllowed true, one-click import on and a stored one-click calendar of
     * 42, this returns 42. If the stored id is 0, or either condition is false, it falls back to
     * the default calendar id, so 0 stands for no one-click calendar.
     */
    private long getImportCalendarId(final boolean oneClickAllowed) {
        long oneClickCalendarId = 0;
        if (oneClickAllowed && preferences.useOneClickImport()) {
            oneClickCalendarId = preferences.getOneClickCalendar();
        }

        return oneClickCalendarId == 0 ?  preferences.getDefaultCalendarId() : oneClickCalendarId;
    }

    /**
     * Replays the fragment stack serialized into the intent, such as the one
     * TransparentMoreActivity writes. An intent without a stack does nothing.
     */
    void runIntentAction(final Intent intent) {
        final FragmentStackBuilder stackBuilder = FragmentStackBuilder.fromIntent(intent);
        if (stackBuilder != null) {
            stackBuilder.startFragments(this);
        }
    }



    /**
     * Decides whether the launch intent still has a stack to run. Intents relaunched from recent
     * history return false, so an old stack is not replayed.
     */
    boolean hasPendingAction(final Intent intent) {

        final int flag = intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;

        if (flag != 0) {
            logger.debug("Launching from history…");
            return false;
        }

        // pending only when the intent carries a fragment stack
        return FragmentStackBuilder.fromIntent(intent) != null;
    }


    /**
     * Premium licenses get a dialog whose two buttons open calendar selection with showDialog
     * false or true. Any other license goes straight to selection with showDialog true.
     */
    void checkLicenseAndImport(final LicenseController.LICENSE license, final
                               CredentialInputAdapter adapter) {

        if (LicenseController.LICENSE.PREMIUM == license) {
            DialogFactory.showPlannerImportDialog(this,
                    preferences, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final
                int which) {
                    launchCalendarSelection(adapter, false);
                }
            }, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final
                int which) {

                    launchCalendarSelection(adapter, true);
                }
            });


        } else {
            launchCalendarSelection(adapter, true);
        }
    }

    /**
     * Shows an indefinite snackbar until it has been dismissed once. The dismissal callback
     * records this in preferences so later launches skip it.
     */
    void showChangelogSnackbar() {
        if (preferences.showChangelog()) {

            // Formats string resource Y9 with a fixed argument to build the message.
            final String verboseVersionName =
                    getString(ResourceIds.Y9, "3.2v285");


            final Snackbar snackbar = Snackbar.make(getContentView(), verboseVersionName, Snackbar.LENGTH_INDEFINITE);
            // The action button calls openChangeLog.
            snackbar.setAction(ResourceIds.Z9, this::openChangeLog);

            // let the snackbar wrap its content
            final ViewGroup.LayoutParams layoutParams =
                    snackbar.getView().getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;

            // Every dismissal, whatever the event code, marks the changelog as shown.
            snackbar.addCallback(new Snackbar.BaseCallback() {
                @Override
                public void onDismissed(final Object snackbar, final int event) {
                    dismissed((Snackbar) snackbar, event);
                }

                public void dismissed(final Snackbar snackbar, final int event) {
                    preferences.setChangeLogShown();
                }
            });

            snackbar.show();
        }
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {

        // 123 matches the request code used in launchCalendarSelection, so a finished import also
        // closes this activity.
        if (requestCode == 123) { // import fragment finished
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }



    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState
     *            If the activity is being re-initialized after previously
     *            being shut down then this Bundle contains the data it most
     *            recently supplied in onSaveInstanceState(Bundle). Note:
     *            Otherwise it is null.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(StringIds.d);

        // init preferences
        preferences = PreferencesGen.getInstance(this);


        // Runs after preferences is set, because the launch task and its callbacks read it.
        startLaunchTask(getIntent());
    }

    @Override
    protected void onDestroy() {


        // Releases the license controller and closes the log writer before the superclass
        // teardown.
        LicenseController.destroy();
        AndroidLogger.closeWriter();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(final Intent intent) {


        super.onNewIntent(intent);
        // Each new intent gets its own launch task, which replaces the previous one in launchTask.
        startLaunchTask(intent);
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {

        // Code 200 goes to the launch task's permission handling, and the null check covers a
        // result that arrives before any task exists. Code 201 with a single permission whose
        // first result is denied shows a dialog whose confirm button opens this app's system
        // details screen. Anything else goes to the superclass.
        if (null != launchTask && requestCode == 200) {
            launchTask.handlePermissionResult(requestCode, permissions,
                    grantResults);
        } else if (requestCode == 201 && permissions.length == 1 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            DialogFactory.showCustomDialog(this,
                    ResourceIds.q3, ResourceIds.o3, ResourceIds.p3,
                    android.R.string.cancel, new DialogInterface.
                            OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            final Intent intent = new Intent();
                            intent.setAction("android.settings" +
                                    ".APPLICATION_DETAILS_SETTINGS");
                            // The package URI built from this app's package name selects which
                            // app's details page the settings screen opens.
                            final Uri uri = Uri.fromParts("package",
                                    getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    }, null);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }
    }


    /**
     * Snackbar action handler: it ignores the view and opens the privacy info dialog with no
     * callback.
     */
    private void openChangeLog(final View view) {
        DialogFactory.showPrivacyInfo(this, null);

    }


    /**
     * Asks the lifecycle manager for calendars while loadingView is shown. Once they load, it
     * looks up the import calendar in the list, stores it as calendar2, refreshes the current
     * calendar fragment if there is one, and then runs the callback if it is not null.
     */
    void loadCalendarsAndRun(final LoadingErrorView loadingView, final boolean oneClickAllowed, final ActionCallback runnable) {

        getLifecycleManager().requestCalendarsForView(new CalendarManager.CalendarListener() {
            @Override
            public void onCalendarsLoaded(final List<AndroidCalendar>
                                                  googleCalendars) {

                // The id comes from getImportCalendarId, so oneClickAllowed decides whether the
                // one-click calendar can take precedence over the default.
                final AndroidCalendar androidCalendar = CalendarTools.findCalendarInList(getImportCalendarId(oneClickAllowed), googleCalendars);
                setCalendar2(androidCalendar);
                BaseCalendarFragment fragment =
                        getCalendarFragment();
                if (null != fragment) {
                    fragment.refresh();
                }

                if (runnable != null) {
                    runnable.run();
                }


            }
        }, loadingView, new ActivityChecker(this));
    }



    /**
     * Rating prompts are always allowed in this activity.
     */
    @Override
    public boolean shouldShowRating() {
        return true;
    }


}
