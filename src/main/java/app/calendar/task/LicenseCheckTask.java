/*
 * Obtains license information as a pair of the checker's license and, for server-based checkers,
 * the stored license. checkLicense answers at once when no check is needed and otherwise runs the
 * synchronous check in the background.
 */
package app.calendar.task;

import android.util.Pair;

import app.fragments.BaseCalendarFragment;
import app.license.impl.AbstractServerLicenseImpl;
import app.ui.loading.LoadingErrorView;

import tk.beldavio.ical.licensing.License;
import tk.beldavio.ical.licensing.LicenseController;

public abstract class LicenseCheckTask extends DialogTask {
    /**
     * Java runs field initializers after the superclass constructor, so getActivity is called only
     * after the DialogTask constructor has finished.
     */
    private LicenseController licenseController = LicenseController.getInstance(this.getActivity());

    public LicenseCheckTask(final BaseCalendarFragment fragment, final LoadingErrorView loadingView) {
        super(fragment, loadingView);
    }

    private License getLicense() {
        if (this.licenseController.getChecker() instanceof AbstractServerLicenseImpl) {
            return ((AbstractServerLicenseImpl) this.licenseController.getChecker()).getStoredLicense();
        }
        return null;
    }

    public void checkLicense() {
        if (!this.licenseController.needsLicenseCheck()) {
            // Calls onSuccess directly on the calling thread without starting the background task.
            this.onSuccess(new Pair<>(this.licenseController.getChecker().getLicense(), this.getLicense()));
        } else {
            this.execute();
        }
    }

    protected Pair getLicenseInfo(final Void params) {
        return new Pair<>(this.licenseController.checkLicenseSync(), this.getLicense());
    }

    @Override
    protected Object doInBackground(final Object params) {
        return this.getLicenseInfo((Void) params);
    }

}
