package app.license.impl;

import android.content.Context;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.StrictPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.licensing.LicenseChecker2;
import tk.beldavio.ical.licensing.LicenseController;

/**
 * The checker of the premium app type: asks Google Play licensing whether this user bought the
 * app. Allowed is PREMIUM, not licensed PREMIUM_UNLICENSED, and a retry or an error
 * PREMIUM_LICENSE_ERROR. Until Play has answered, the license is PREMIUM_UNLICENSED.
 */
public class PlayStoreLicenseImpl implements LicenseChecker2
{
    private static final Logger logger =
            LoggerFactory.getLogger(PlayStoreLicenseImpl.class.getCanonicalName());

    /**
     * The app's Play licensing public key goes here; a placeholder, like the controller's secret.
     */
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    private final LicenseChecker checker;

    private volatile LicenseController.LICENSE license =
            LicenseController.LICENSE.PREMIUM_UNLICENSED;

    public PlayStoreLicenseImpl(Context context)
    {
        checker = new LicenseChecker(context.getApplicationContext(), new StrictPolicy(),
                                     BASE64_PUBLIC_KEY);
    }

    @Override
    public void check(final LicenseController.LicenseCallback callback)
    {
        checker.checkAccess(new LicenseCheckerCallback()
        {
            @Override
            public void allow(int reason)
            {
                deliver(LicenseController.LICENSE.PREMIUM);
            }

            @Override
            public void dontAllow(int reason)
            {
                deliver(reason == Policy.RETRY ? LicenseController.LICENSE.PREMIUM_LICENSE_ERROR
                                               : LicenseController.LICENSE.PREMIUM_UNLICENSED);
            }

            @Override
            public void applicationError(int errorCode)
            {
                logger.error("Play licensing error: {}", errorCode);
                deliver(LicenseController.LICENSE.PREMIUM_LICENSE_ERROR);
            }

            private void deliver(LicenseController.LICENSE result)
            {
                license = result;
                callback.onLicense(result);
            }
        });
    }

    @Override
    public LicenseController.LICENSE getLicense()
    {
        return license;
    }

    /**
     * Releases the connection to the Play licensing service.
     */
    public void destroyChecker()
    {
        checker.onDestroy();
    }
}
