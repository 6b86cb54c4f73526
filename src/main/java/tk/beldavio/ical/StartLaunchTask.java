/*
 * Launch task for StartActivity. When BootUpTask reaches canProceed, it shows the changelog
 * snackbar and routes to one of StartActivity's three flows; it keeps the owner and intent so that
 * ResumeIntentCallback can replay the intent later.
 */
package tk.beldavio.ical;

import android.content.Intent;

import app.calendar.task.BootUpTask;
import app.ui.loading.LoadingErrorView;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.model.Preferences;

class StartLaunchTask extends BootUpTask {
    final StartActivity owner;
    final Intent intent;

    /**
     * A pending fragment stack takes precedence over an adapter and is resumed after calendars
     * load. With only an adapter, the license-based import flow takes over and false is returned;
     * otherwise calendars are loaded and true is returned.
     */
    @Override
    protected boolean canProceed(final LicenseController.LICENSE license, final CredentialInputAdapter adapter) {
        owner.showChangelogSnackbar();
        boolean hasIntent = owner.hasPendingAction(intent);
        if (hasIntent) {
            owner.loadCalendarsAndRun(owner.getAdView(), false, new ResumeIntentCallback(this));
        } else if (adapter != null) {
            owner.checkLicenseAndImport(license, adapter);
            return false;
        } else {
            owner.loadCalendarsAndRun(owner.getAdView(), false, null);
        }

        return true;
    }


    StartLaunchTask(StartActivity owner, final StartActivity context, final LoadingErrorView loadingView, final Preferences preferences, final Intent intent) {

        super(context, loadingView, preferences);
        this.owner = owner;
        this.intent = intent;
    }
}
