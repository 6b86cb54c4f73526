package app.license.impl;

import tk.beldavio.ical.licensing.LicenseChecker2;
import tk.beldavio.ical.licensing.LicenseController;

/**
 * The checker a build gets when AppConstants.LAUNCH_CLASS names no known checker. It has neither
 * store nor server to prove a purchase with, so the premium license stays unlicensed.
 */
public class PremiumLicenseImpl implements LicenseChecker2
{
    @Override
    public void check(LicenseController.LicenseCallback callback)
    {
        callback.onLicense(getLicense());
    }

    @Override
    public LicenseController.LICENSE getLicense()
    {
        return LicenseController.LICENSE.PREMIUM_UNLICENSED;
    }
}
